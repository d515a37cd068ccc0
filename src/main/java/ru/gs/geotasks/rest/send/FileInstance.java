/*
 * Describes one attachment in a request, either by server id for an already stored file or by
 * uuid, name and location for a new one. It can be filled through the five-argument constructor,
 * which leaves fileTypeId null, or through the nested builder, which is the only shown way to set
 * fileTypeId. Fields are private, so after construction only the builder's setters change them.
 */
package ru.gs.geotasks.rest.send;

import ru.gs.geotasks.tables.JGeom;

public class FileInstance {
    private Long fileTypeId;
    private Long id;
    private String uuid;
    private String name;
    private String description;
    private JGeom geom;

    public static FileInstanceBuilder builder() {
        return new FileInstanceBuilder();
    }

    public FileInstance () {}

    public FileInstance(Long id, String uuid, String name, String description, JGeom geom) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.geom = geom;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public JGeom getGeom() {
        return geom;
    }

    public Long getFileTypeId() {
        return fileTypeId;
    }

    /**
     * Wraps a single instance created up front; each setter writes into it and returns the builder
     * for chaining.
     */
    public static class FileInstanceBuilder {
        private FileInstance mFileInstance;

        public FileInstanceBuilder(){
            mFileInstance = new FileInstance();
        }

        /**
         * Takes a primitive long that is boxed into the Long id, so the builder cannot set the id
         * back to null.
         */
        public FileInstanceBuilder setId(long id){
            mFileInstance.id = id;

            return this;
        }

        public FileInstanceBuilder setUuid(String uuid){
            mFileInstance.uuid = uuid;

            return this;
        }

        public FileInstanceBuilder setName(String name){
            mFileInstance.name = name;

            return this;
        }

        public FileInstanceBuilder setDescription(String description){
            mFileInstance.description = description;

            return this;
        }

        public FileInstanceBuilder setGeom(JGeom geom){
            mFileInstance.geom = geom;

            return this;
        }

        public FileInstanceBuilder setFileTypeId(Long id){
            mFileInstance.fileTypeId = id;

            return this;
        }

        /**
         * Returns the same wrapped instance every time, so a setter called after build also
         * changes an instance already handed out.
         */
        public FileInstance build(){
            return mFileInstance;
        }
    }
}
