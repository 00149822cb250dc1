/*
 * Completes the printer pairing posted from PrintersAdd. When the local target is file: or cmd:
 * and no complement was sent, it shows a second form. That form carries the earlier values in
 * hidden fields, asks for a file name or command line and posts back here. Otherwise it builds a
 * Printer, adds it to the configuration, saves, and renders the printer list.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.Printer;
import br.com.elnonix.localdock.RequestContext;

import java.io.IOException;

public class PrintersAddConnect extends HtmlService {

    @Override
    public void run(RequestContext ctx) {

        String url = ctx.getParameter("url");
        String remote = ctx.getParameter("printer");
        String local = ctx.getParameter("local");
        String token = ctx.getParameter("token");
        String complement = ctx.getParameter("complement","");

        boolean needComplement = "file:".equals(local) || "cmd:".equals(local);

        if (needComplement && complement.isEmpty()) {

            header("Adicionar impressora remota");

            openForm("PrintersAddConnect");

            hiddenField("url", url);
            hiddenField("printer", remote);
            hiddenField("local", local);
            hiddenField("token", token);

            if ("file:".equals(local)) {
                textField("Nome do arquivo", "complement", "/tmp/print/${pid}.prn");
            } else if ("cmd:".equals(local)) {
                textField("Linha de comando", "complement", "cmd /c copy ${file} \\tmp");
            }

            openActions();
            submitButton("Salvar", "PrintersAddConnect");
            closeActions();

            closeForm();

            footer();
        } else {

            // Falta aqui verificar se não existe já uma instalação para a URL, local e remote
            Printer printer = new Printer();
            printer.setUrl(url);
            printer.setRemoteName(remote);
            // The complement is appended to the target, e.g. file: plus /tmp/print/${pid}.prn
            // gives file:/tmp/print/${pid}.prn; for other targets it defaults to empty.
            printer.setLocalName(local + complement);
            printer.setToken(token);

            Config cfg = Config.getInstance();

            cfg.addPrinter(printer);
            try {
                cfg.save();
                Printers printers = new Printers();
                printers.setContext(ctx);
                // A fresh Printers service renders the list on the same context; if saving fails,
                // the exception is written to the page instead, after addPrinter has already run.
                printers.run(ctx);
            } catch (IOException ex) {
                ctx.pl(ex);
            }

        }

    }

}
