/*
 * Holds a product's description and price as passed to the constructor; the price is a Double and
 * so can be null.
 */
package br.com.elnonix.localdock.tc;

// Produto da lista de precos
public class Produto {

    private String descricao;

    private Double preco;

    public Produto(String descricao, Double preco) {
        this.descricao = descricao;
        this.preco = preco;
    }

    public String getDescricao() {
        return descricao;
    }

    public Double getPreco() {
        return preco;
    }

}
