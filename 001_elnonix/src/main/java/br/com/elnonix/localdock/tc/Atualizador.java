/*
 * Timer task that refreshes the Repositorio catalog on each tick. It logs an IOException at SEVERE
 * instead of letting it escape the task.
 */
package br.com.elnonix.localdock.tc;

import java.io.IOException;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Atualizador extends TimerTask {
	
	@Override
	public void run() {
		try {
			Repositorio.getInstance().atualizar();
		} catch (IOException e) {
			Logger.getLogger(Atualizador.class.getName()).log(Level.SEVERE, null, e);
		}
	}

}
