/*
 * Prints the path stored under BUILD_ plus the build_id parameter, e.g. build_id 7 reads key
 * BUILD_7; a missing parameter reads BUILD_null.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

public class GetBuildPath extends TextService {

    @Override
    public void run(RequestContext ctx){
        String buildId = ctx.getParameter("build_id");
        String key = "BUILD_"+buildId;
        String path = Config.getString(key);
        ctx.pl(path);
    }

}
