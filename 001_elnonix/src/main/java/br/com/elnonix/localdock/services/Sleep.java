/*
 * Blocks the request thread for t milliseconds, or 1000 when t is absent. A non-numeric t throws
 * NumberFormatException from parseLong.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.RequestContext;
import br.com.elnonix.localdock.TextService;

public class Sleep extends TextService {

	@Override
	public void run(RequestContext ctx) {
		String t = ctx.getParameter("t");
		long millis = t == null ? 1000 : Long.parseLong(t);
		try {
			Thread.sleep(millis);
		} catch (Exception e) {}
	}
	
}
