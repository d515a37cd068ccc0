/*
 * Reply of IssuesService.uploadFile, carried as a string array.
 */
package ru.gs.geotasks.rest.receive;

public class FileUploadAnswer {

    public String[] data;

}
