/*
 * Builds an HTML page linking to each .log file in the configured logs directory; each link passes
 * the file name to GetLog.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.RequestContext;

import java.io.File;
import java.util.TreeSet;

public class GetLogs extends HtmlService {
    
    @Override
    public void run(RequestContext ctx){
        
        header("Available Logs");
        
        // The TreeSet sorts names and drops duplicates; descendingSet then lists them in reverse
        // alphabetical order.
        TreeSet<String> logs = new TreeSet<String>();
        File path = new File(Config.getLogsPath());
        
        for (File file:path.listFiles()){
            if (file.getName().endsWith(".log")){
                logs.add(file.getName());
            }
        }
        
        ctx.pl("<ul>");
        
        for (String log : logs.descendingSet()){
            ctx.pl("<li><a href='GetLog?log="+log+"'>"+log+"</a></li>");
        }
        
        ctx.pl("</ul>");
        
        footer();
        
        
    }

}
