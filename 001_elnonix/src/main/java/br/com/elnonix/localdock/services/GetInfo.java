/*
 * Renders an HTML page of the current configuration: install key, session id, active build with
 * its local path, base URL and charset, followed by every BUILD_ key with its path.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.RequestContext;

import java.nio.charset.Charset;

public class GetInfo extends HtmlService {


    @Override
    public void run( RequestContext ctx ){
        setContext(ctx);
        Config cfg = Config.getInstance();
        String path = Config.getInstance().getPath(cfg.getActiveBuild())+"/";
        header("Info");
        
        ctx.pl("<h2>Basic configuration</h2><ul>");
        ctx.pl("<li>Version = 1.16.7</li>");
        ctx.pl("<li>Config file = "+Config.DOCK_CONFIG_FILE+"</li>");
        ctx.pl("<li>Instalation license = "+cfg.getInstallKey()+"</li>");
        ctx.pl("<li>Session ID = "+cfg.getSessionId()+"</li>");
        ctx.pl("<li>Active Build = "+cfg.getActiveBuild()+"</li>");
        ctx.pl("<li>Local path = "+ escape(path) +"</li>");
        ctx.pl("<li>Telescope URL = "+cfg.getBaseUrl()+"</li>");
        // This is the JVM default charset, not the build charset stored in the configuration that
        // CheckFiles reads files with.
        ctx.pl("<li>Charset = "+Charset.defaultCharset()+"</li>");
        ctx.pl("</ul>");
        
        ctx.pl("<h2>Build paths</h2><ul>");
        // Same BUILD_ filter as GetBuilds, but paths are HTML-escaped for the page.
        for (Object okey: cfg.keySet()){
            String key = okey.toString();
            if (key.startsWith("BUILD_")){
                String bpath = cfg.getProperty(key);
                ctx.pl("<li>"+key+" = "+escape(bpath)+"</li>");
            }
        }
        ctx.pl("</ul>");
        
        footer();
    }

}
