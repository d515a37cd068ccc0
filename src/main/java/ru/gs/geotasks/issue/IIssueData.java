package ru.gs.geotasks.issue;

import java.util.List;

import ru.gs.geotasks.tables.JFileInfo;

public interface IIssueData extends IIssueGeneralData {

    /**
     * Files of the issue.
     */
    List<JFileInfo> getFiles(); //для получения списка файлов задачи
    /**
     * The flag chooses whether an online source may be used; implementations may ignore it.
     */
    void loadGeneralData(boolean useOnlineSource);
}
