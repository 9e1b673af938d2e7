/*
 * Console command "quickdownload" that reuses the whole download of CMD_GetFile, including
 * argument handling and its default of no deletion. The only change is isQuickPoll returning true,
 * which is passed to the logger when listing and retrieving files.
 */
package com.wellalin.pollingsystem.commands;

import com.vaultagemedia.apputils.ConsoleCommand;

public class CMD_GetFileQuick extends CMD_GetFile {

    public CMD_GetFileQuick() {
        info = new ConsoleCommand.ConsoleCommandInfo("quickdownload",
                "Runs quickpoll,",
                new String[] {
                        "quickdownload true"
                },
                null,
                new String[] {
                        "Downloads files using the quick poll option, destination folder and naming convention specified in the entry register",
                        "The default value for delete is false"},
                commandGroup());
    }

    @Override
    protected boolean isQuickPoll() {
        return true;
    }
}
