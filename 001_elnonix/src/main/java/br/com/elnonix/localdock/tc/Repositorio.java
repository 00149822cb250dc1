/*
 * Holds a product catalog keyed by code, loaded from tab-separated lines of code, description and
 * price. A daemon Timer started during class initialization downloads the list from a configured
 * URL and then rewrites precos.txt. getCatalogo falls back to that file until a refresh has filled
 * the map. Each load builds a fresh map and then swaps the volatile field, so readers see either
 * the whole old map or the whole new one.
 */
package br.com.elnonix.localdock.tc;

import br.com.elnonix.localdock.Config;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

// Classe singleton
public class Repositorio {

    static {
    	// The daemon timer does not keep the JVM alive, and a delay of 0 runs the first refresh at
    	// once. The timer thread's call to getInstance waits until class initialization, including
    	// the assignment below, has finished.
    	Timer timer = new Timer(true);
		timer.scheduleAtFixedRate(new Atualizador(), 0, getTempoAtualizacao());
    }
    
	// Criado aqui para garantir inicializacao do singleton
    private static Repositorio repositorio = new Repositorio();

    // Devolve a instância unica do singleton 
	public static Repositorio getInstance() {
		return repositorio;
	}
	
	private static long getTempoAtualizacao() {
		// The setting is in minutes. The default 900 gives 900 * 1000 * 60 = 54,000,000 ms, so the
		// refresh runs every 15 hours.
		return Config.getLong("TEMPO_ATUALIZACAO_LISTA", 900L) * 1000 * 60;
	}

	private volatile Map<String, Produto> mapaProdutos;

	// Construtor privativo
    private Repositorio() {
    }
    
    public Produto consulta(String codigo) {
     	if (codigo == null) {
    		return null;
    	}
    	// Keys are stored exactly as read, so only codes that are already trimmed and upper-case
    	// in the data can match.
    	return getCatalogo().get(codigo.trim().toUpperCase());
    } 
    
    public Map<String, Produto> getCatalogo() {
    	if (mapaProdutos == null) {
    		// A atualizacao fica rodando em background
        	lerCache();
    	}
    	// Sem cache e antes da primeira atualizacao o catalogo fica vazio
    	return mapaProdutos == null ? new HashMap<String, Produto>() : mapaProdutos;
    	
    }
    
    public void lerCache() {
    	
    	// Any failure, such as the cache file not existing yet, is only printed, and mapaProdutos
    	// keeps its previous value.
    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(Repositorio.getFileName()), Charset.forName("UTF-8")))) {
	    	ler(reader);
	    	
    	} catch (Exception e) {
    		System.out.println(e.toString());
    	}

    }
 
    public void salvarCache() throws IOException {
   		// mapaProdutos must already be loaded. atualizar ensures this by running lerEligo first.
   		String delimiter = Repositorio.getFieldDelimiter();

        Writer fw = new OutputStreamWriter(new FileOutputStream(Repositorio.getFileName()), Charset.forName("UTF-8"));
        
        try {
        	for (String codigo : mapaProdutos.keySet()) {
    			Produto produto = mapaProdutos.get(codigo);
    			// Writes the same three-field line that ler parses. A description containing a tab
    			// would split into more than three parts and be dropped on the next read.
    			fw.write(codigo + delimiter + produto.getDescricao() + delimiter + produto.getPreco() + "\n");
    		}
        } finally {
        	fw.close();
        }

    }
    
    public final void atualizar() throws IOException {
   		lerEligo();
   		// Runs only after the download was read without an exception, so a failed download leaves
   		// the previous cache file untouched.
   		salvarCache();
    }

	private void lerEligo() throws MalformedURLException, IOException {
		System.out.print("Lendo preços do Eligo...");
		URL url = new URL(getUrlEligo());
		URLConnection conn = url.openConnection();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")))) {
			ler(reader);
		}
		System.out.println(" OK!");
	}

    private void ler(BufferedReader reader) throws IOException {

    	String linha;
    	Map<String, Produto> newmap = new HashMap<String, Produto>();

   		String delimiter = Repositorio.getFieldDelimiter();

    	while ((linha = reader.readLine()) != null) {
    		// split drops trailing empty strings, so "A1\tPen\t" gives only two parts and the line
    		// is skipped.
    		String[] parts = linha.split(delimiter);
    		// Lines without exactly three fields are skipped silently. A price that does not parse
    		// is reported and the line is skipped.
    		if (parts.length == 3) {
    			String codigo = parts[0];
    			String descricao = parts[1];
    			try {
    		    	Double preco = Double.parseDouble(parts[2]);
    				Produto produto = new Produto(descricao, preco);
    				// When a code repeats, the product from the later line wins.
    				newmap.put(codigo, produto);
				} catch (NumberFormatException ex) {
					System.out.println("Preço inválido para o produto " + codigo + " - " + descricao + "!");
				}
    		}
    	}    	
    	
    	reader.close();
    	
		// The swap happens only after the whole stream is read, so an IOException partway through
		// keeps the previous map.
		mapaProdutos = newmap; 
    }
    
    private static String getFileName() {
    	return Config.DOCK_CONFIG_PATH + "precos.txt"; 
    }
    
     private static String getFieldDelimiter() {
    	return "\t"; 
    }
    
    private static String getUrlEligo() {
    	return Config.getString("URL_ATUALIZACAO_LISTA"); 
    }

}
