/*
 * Holds a color and a number for a house, compared field by field through an equals that takes a
 * Casa.
 */
package test;

public class Casa {
    private String cor;
    private Integer numero;
    /**
     * Overloads rather than overrides Object.equals, and both fields of this object must be set,
     * or the call throws.
     */
    public boolean equals(Casa c){
        return this.cor.equals(c.getCor()) && this.numero.equals(c.getNumero());
    }

    public String getCor() {
        return cor;
    }

    public Integer getNumero() {
        return numero;
    }

    public void setNumero(Integer numero) {
        this.numero = numero;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }
}
