/*
 * Lists, as plain text, every configuration key beginning with BUILD_ with its stored path, one
 * key = path line each, in the order keySet yields them.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

public class GetBuilds extends TextService {


    @Override
    public void run( RequestContext ctx ){

        Config cfg = Config.getInstance();
        for (Object okey: cfg.keySet()){
            String key = okey.toString();
            if (key.startsWith("BUILD_")){
                String path = cfg.getProperty(key);
                ctx.pl(key+" = "+path);
            }
        }

    }

}
