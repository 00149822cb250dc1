/*
 * Removes the printer whose property key arrives in the key parameter and saves the settings. It
 * then runs Printers in the same context, so the updated list becomes this response.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.RequestContext;

import java.io.IOException;

public class PrintersDelete extends HtmlService {

    @Override
    public void run(RequestContext ctx) {

        Config cfg = Config.getInstance();

        cfg.remove(ctx.getParameter("key"));
        try {
            cfg.save();
            Printers s = new Printers();
            s.setContext(ctx);
            s.run(ctx);
        } catch (IOException ex) {
            // A save failure is printed into the page in place of the list, so the response status
            // stays 200.
            ctx.pl(ex);
        }

    }

}
