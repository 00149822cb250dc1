/*
 * Mutable bean for a person, holding a name, birth date, weight, active flag and a house, with
 * getters, setters and a field-by-field equality check.
 */
package test;

import java.util.Date;

public class Pessoa {
    private String nome;
    private Date dataNascimento;
    private Double peso;
    private boolean ativo;
    private Casa casa;

    /**
     * Compares all five fields, and the house through its own equals; nome, dataNascimento, peso
     * and casa must be non-null here and p non-null, or a NullPointerException is thrown.
     */
    public boolean equals(Pessoa p){
        return this.nome.equals(p.getNome()) && this.dataNascimento.equals(p.getDataNascimento()) && this.peso.equals(p.getPeso())
                && this.ativo == p.isAtivo() && this.casa.equals(p.getCasa());
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Date getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(Date dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public Double getPeso() {
        return peso;
    }

    public void setPeso(Double peso) {
        this.peso = peso;
    }

    public boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(boolean ativo) {
        this.ativo = ativo;
    }

    public Casa getCasa() {
        return casa;
    }

    public void setCasa(Casa casa) {
        this.casa = casa;
    }
}
