/*
 * Stores the active build id and its directory in the shared Config and saves it. The request
 * fails when either parameter is missing or the save throws.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

import java.io.File;
import java.io.IOException;

public class SetBuildPath extends TextService {

	@Override
	public void run(RequestContext ctx) {
		
		String buildid = ctx.getParameter("build_id");
        if (buildid == null) {
            throw new RuntimeException("Parameter build_id is required!");
        }
        
        String sPath = ctx.getParameter("path");
        if (sPath == null) {
        	throw new RuntimeException("Parameter path is required!");
        }
        
        ctx.setStatus("Path set to " + sPath);

        File path = new File(sPath);

        Config config = Config.getInstance();
		// Both values change the in-memory Config before the save, so a failed save leaves them
		// set but not persisted.
		config.setActiveBuild(buildid);
		config.setBuildPath(path);
		
		try {
			config.save();
		} catch (IOException ex) {
			// Replaces the earlier "Path set to" status with the exception before failing the
			// request.
			ctx.setStatus(ex);
			throw new RuntimeException("Unable do save config!", ex);
		}
		
	}
	
}
