package br.com.elnonix.localdock.tc;

import java.io.IOException;
import java.util.TimerTask;

public class Atualizador extends TimerTask {
	
	@Override
	public void run() {
		try {
			Repositorio.getInstance().atualizar();
		} catch (IOException e) {
		}
	}

}
