/*
 * Answers with the text of the one log file in the logs directory named by the log parameter.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class GetLog extends TextService {

    @Override
    public void run(RequestContext ctx) {
        // Only the last name element of the parameter is kept, so ../x reads x inside the logs
        // directory. With no log parameter, new File(null) throws NullPointerException, which Main
        // answers with 500.
        File log = new File(Config.getLogsPath(), new File(ctx.getParameter("log")).getName());
        try {
            ctx.p(Files.readString(log.toPath()));
        } catch (IOException ex) {
            ctx.setStatus(ex);
            // Rethrown unchecked so that Main answers 500 with this message.
            throw new RuntimeException("Unable to read log " + log.getName() + "!", ex);
        }
    }

}
