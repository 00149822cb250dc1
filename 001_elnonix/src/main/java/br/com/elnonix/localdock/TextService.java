package br.com.elnonix.localdock;

// Servico que responde texto puro; Main cria um novo para cada requisicao a /<Nome>
public abstract class TextService {

    protected RequestContext ctx;

    public abstract void run(RequestContext ctx);

    public void setContext(RequestContext ctx) {
        this.ctx = ctx;
    }

    public RequestContext getContext() {
        return ctx;
    }

}
