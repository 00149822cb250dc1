/*
 * Renders an HTML table of the printers held in the configuration, one row per printer with its
 * system URL, remote name, local name and frequency, plus a link that passes the printer's key to
 * PrintersDelete.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.Printer;
import br.com.elnonix.localdock.RequestContext;

public class Printers extends HtmlService {

    @Override
    public void run(RequestContext ctx) {

        header("Impressão");

        ctx.pl("<table border=1><tr><th>URL Sistema</th><th>Impressora sistema</th><th>Impressora local</th><th>Frequencia</th><th></th></tr>");

        for (Printer printer : Config.getInstance().getPrinters().values()) {
            ctx.pl("<tr><td>" + escape(printer.getUrl()) + "</td><td>" + escape(printer.getRemoteName()) + "</td><td>" + escape(printer.getLocalName()) + "</td><td>"+printer.getFrequency()+"</td><td><a href=\"PrintersDelete?key="+printer.getKey()+"\">Excluir</a></td></tr>");
        }

        ctx.pl("</table>");

        footer();

    }

}
