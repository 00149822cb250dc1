/*
 * Shows the first step of pairing a remote printer with a local one. The system URL and remote
 * printer name from the request are displayed read-only and the token travels in a hidden field.
 * The user then picks a local target, and the form posts to PrintersAddConnect.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.RequestContext;

import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrintersAdd extends HtmlService {

    @Override
    public void run(RequestContext ctx) {
        header("Adicionar impressora remota");

        openForm("PrintersAddConnect");

        readOnlyField("URL Sistema", "url", ctx.getParameter("url"));
        readOnlyField("Impressora remota", "printer", ctx.getParameter("printer"));
        selectField("Impressora local", "local", getLocalPrinters());
        hiddenField("token", ctx.getParameter("token"));

        openActions();
        submitButton("Salvar", "PrintersAddConnect");
        closeActions();

        closeForm();
        footer();

    }

    /**
     * Lists every print service the platform reports, since the null flavor and attributes apply
     * no filter, followed by fixed targets; choosing file: or cmd: makes PrintersAddConnect ask
     * for a file name or command line.
     */
    private List<String> getLocalPrinters() {

        ArrayList<String> lista = new ArrayList<String>();

        PrintService[] pservices = PrintServiceLookup.lookupPrintServices(null, null);

        for (PrintService service : pservices) {
            lista.add(service.getName());
        }

        lista.add("file:");
        lista.add("cmd:");
        lista.add("COM1:");
        lista.add("COM2:");
        lista.add("COM3:");
        lista.add("COM4:");
        lista.add("COM5:");
        lista.add("COM6:");
        lista.add("COM7:");
        lista.add("COM8:");
        lista.add("LPT1:");
        lista.add("LPT2:");
        lista.add("LPT3:");
        lista.add("LPT4:");

        return lista;
    }

}
