/*
 * Shows each posted implementation that is marked for sending on the HTML page and forwards it to
 * a remote save action. The request carries four parallel lists, so index i in each list describes
 * one row.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.RequestContext;

import java.util.List;

public class SendToTelescope extends HtmlService {

	@Override
	public void run(RequestContext ctx) {
		
		this.ctx = ctx;
		
		ctx.pl("<h1>Enviando para o Telescope</h1><a href='CheckFiles'>Check files again</a>");

		List<String> ids = ctx.getParameters("A_IMPLEMENTACAO_ID");

		List<String> parentIds = ctx.getParameters("A_PARENT_ID");
		
		List<String> codes = ctx.getParameters("A_SOURCE_CODE");
		List<String> enviar = ctx.getParameters("ENVIAR");
		
		// Only the id list is checked for null. The other three lists are read at the same
		// indexes, so each must be at least as long as the id list.
		if (ids == null) {
			return;
		}
		
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			String code = codes.get(i);
			String env = enviar.get(i);
			String parentId = parentIds.get(i);
			// Rows whose ENVIAR value is anything other than "S", including null, are skipped.
			if ("S".equals(env)) {
				enviarImplementacao(code, id, parentId);
			}
		}
		
	}

	private void enviarImplementacao(String source, String id, String parentId) {
		try {
			
			// escape keeps the id and source text from being read as markup on the page.
			ctx.pl("<h2>ID = " + escape(id) + "</h2>");
			ctx.pl("<textarea readonly rows=10 wrap='off' style='width:100%'>" + escape(source) + "</textarea>");
			
			telescopeService("CadImpl2")
					.param("Z_ACTION", "SAVE_IMPLEMENTATION")
					.param("A_ID", id)
					.param("A_PARENT_ID", parentId)
					.param("A_DESCRICAO", source)
					.getContent();
			
		} catch (Exception ex) {
			// A failing row has its exception and stack trace printed to the page, and the loop
			// goes on to the next row.
			ctx.pl(ex.toString());
			for (StackTraceElement el : ex.getStackTrace()) {
				ctx.pl(el.toString());
			}
		}		
	}

}
