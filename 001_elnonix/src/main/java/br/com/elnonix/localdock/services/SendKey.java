/*
 * Registers this installation with the remote server by sending the install key to the
 * ProDockInstance endpoint under the server's app path, with the given session id as a JSESSIONID
 * cookie, and echoes key, sid and URL as text.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class SendKey extends TextService {
    
    @Override
    public void run(RequestContext ctx){
        
        String key = null;
         
        String sid = ctx.getParameter("sid");
        String telescope = ctx.getParameter("url");
        // Ensures the URL ends in /app, appending it when absent; when a sid is given, the session
        // id and adjusted URL are also stored in the configuration.
        if(!telescope.endsWith("/app")){
            telescope += "/app";
        }
        if (sid!=null){
            Config cfg  = Config.getInstance();
            cfg.setSessionId(sid);
            cfg.setBaseUrl(telescope);
        }
        
         try{
            key = Config.getInstance().getInstallKey();
            ctx.pl(   "Key = "+key );
            ctx.pl(   "Sid = "+sid );
            URL url = new URL( telescope+"/ProDockInstance?key="+key );
            
            ctx.pl(   "url = "+url.toString() );
            URLConnection conn = url.openConnection();
            conn.setRequestProperty( "content-type", "text/plain; charset=utf-8" );
            conn.setRequestProperty("Cookie", "JSESSIONID="+sid);
            // Opening and closing the input stream is what sends the request; the response body is
            // ignored.
            conn.getInputStream().close();
            ctx.setStatus("local key sent to Telescope");
         }catch(IOException ex){
             ctx.setStatus("Error sending key to Telescope!");
             throw new RuntimeException("Unable to get install key! key="+key+" url="+telescope+" ex="+ex.getMessage(), ex);
         }

    }
    
    
}
