/*
 * Starts an external process built from the SSH_COMMAND template in Config. Placeholders are
 * filled with the ip, porta, login and senha request parameters, and nothing runs when the
 * template is unset.
 */
package br.com.elnonix.localdock.services;

import br.com.elnonix.localdock.Config;
import br.com.elnonix.localdock.HtmlService;
import br.com.elnonix.localdock.RequestContext;

public class Ssh extends HtmlService {

	@Override
	public void run(RequestContext ctx) {

		String ip = ctx.getParameter("ip");
		String porta = ctx.getParameter("porta");
		String login = ctx.getParameter("login");
		String senha = ctx.getParameter("senha");

        ssh(ip, porta, login, senha);
		
	}

	private void ssh(String ip, String porta, String login, String senha) {
		Runtime rt = Runtime.getRuntime();
		try {
			Config config = Config.getInstance();
			String cmd = config.getProperty("SSH_COMMAND");
			if (cmd != null) {
				// Substitui dentro de cada argumento do modelo, assim os valores nao criam novos argumentos
				String[] args = cmd.trim().split("\\s+");
				for (int i = 0; i < args.length; i++) {
					// A missing parameter is null, and String.replace then throws
					// NullPointerException, which surfaces as the RuntimeException below.
					args[i] = args[i].replace("${ip}", ip);
					args[i] = args[i].replace("${porta}", porta);
					args[i] = args[i].replace("${login}", login);
					args[i] = args[i].replace("${senha}", senha);
				}
				// Mostra o modelo, sem a senha
				System.out.println("Cmd: " + cmd);
				// exec does not wait for the process, so the request returns while the command
				// keeps running.
				rt.exec(args);
			}
		} catch (Exception ex) {
			ctx.setStatus(ex);
			throw new RuntimeException(ex);
		}
		
	}
	
}
