/*
 * Writes the installation key from the configuration as plain text; any failure to obtain it is
 * rethrown as a RuntimeException carrying the original as cause.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

public class GetId extends TextService {

 
    @Override
    public void run( RequestContext ctx ){
        
         try{
            ctx.pl( Config.getInstance().getInstallKey() );
         }catch(Exception ex){
             throw new RuntimeException("Unable to get install key!", ex);
         }
    }

}
