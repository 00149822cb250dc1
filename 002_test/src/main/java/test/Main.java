/*
 * Builds a Pessoa with a nested Casa, turns it into JSON, and reads that JSON back into a new
 * bean. It then converts the JSON to XML and back. Each stage feeds the next: str feeds j2, and j2
 * feeds strx, which feeds j4.
 */
package test;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class Main {

    public static void main(String[] args) throws JSONException, ParseException, InstantiationException, IllegalAccessException {
        //Teste dos toBean
        Main m = new Main();

        m.teste1();
    }

    private void teste1() throws JSONException, ParseException, InstantiationException, IllegalAccessException {
        Casa c = new Casa();
        c.setNumero(34);
        c.setCor("Azul");
        Pessoa p = new Pessoa();//com data e peso
        p.setNome("Joao Pereira");
        // This Date constructor counts the year from 1900 and the month from zero.
        p.setDataNascimento(new Date(66,1,19));
        p.setPeso(72D);
        p.setAtivo(true);
        p.setCasa(c);

        //Gera JSON


        JSONObject json = new JSONObject(p);

        String str = json.toString();
        System.out.println(str);

        JSONObject j2 = new JSONObject(str);
        Pessoa p3 = j2.toBean(new Pessoa());
        System.out.println(p3.getCasa().getCor());


        //Teste XML

        String strx = XML.toString(j2,"pessoa");
        System.out.println(strx);

        JSONObject j4 = XML.toJSONObject(strx);

        System.out.println(j4.toString(4));
        // XML.toJSONObject nests the content under its root tag, so the pessoa key is unwrapped
        // before toBean.
        Pessoa p4 = j4.getJSONObject("pessoa").toBean(new Pessoa());
        System.out.println(p4.getNome());
        System.out.println("4:"+p4.equals(p));


    }
}
