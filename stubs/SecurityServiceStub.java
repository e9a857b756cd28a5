// Stand-in for the outside SOAP security service, which can't be had here. Not part of the plug-in.
// It answers ObterUsuario and AutenticarUsuarioDealer from the users of a plain data file.
// Run: java stubs/SecurityServiceStub.java stubs/users.txt <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SecurityServiceStub {
    // Columns of a line of the users file, separated by '|'.
    static final int LOGIN = 0, SENHA = 1, NOME = 2, EMAIL = 3, CARGO = 4, PERMISSOES = 5, DEALER = 6,
            NOME_DEALER = 7, MONTADORA = 8, FILIAL = 9, NOME_FILIAL = 10, CNPJ_DEALER = 11;
    static final Map<String, String[]> users = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] user = line.split("\\|", -1);
                users.put(user[LOGIN], user);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", SecurityServiceStub::handle);
        server.start();
        System.out.println("Security service stand-in on 127.0.0.1:" + args[1] + " with " + users.size() + " users");
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(in);
            String operation = operation(exchange.getRequestHeaders().getFirst("SOAPAction"), request);
            String login = text(request, "login");
            String[] user = users.get(login);
            if ("ObterUsuario".equals(operation)) {
                body = obterUsuario(user);
            } else if ("AutenticarUsuarioDealer".equals(operation)) {
                body = autenticar(user, text(request, "senha"));
            } else {
                throw new IllegalArgumentException("Unknown operation: " + operation);
            }
        } catch (Exception e) {
            status = 500;
            body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></s:Fault>";
        }
        byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    // The operation is the last part of SOAPAction, or else the name of the Body's first element.
    static String operation(String soapAction, Document request) {
        String action = soapAction == null ? "" : soapAction.replace("\"", "");
        if (!action.isBlank()) {
            return action.substring(action.lastIndexOf('/') + 1);
        }
        Node body = request.getElementsByTagNameNS("*", "Body").item(0);
        for (Node node = body == null ? null : body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return node.getLocalName();
            }
        }
        return null;
    }

    static String text(Document request, String name) {
        Node node = request.getElementsByTagNameNS("*", name).item(0);
        return node == null ? null : node.getTextContent();
    }

    static String obterUsuario(String[] user) {
        String usuario = user == null ? "" : "<Usuario>"
                + el("ID", String.valueOf(1 + users.keySet().stream().toList().indexOf(user[LOGIN])))
                + el("Login", user[LOGIN]) + el("NomeCompleto", user[NOME]) + el("Email", user[EMAIL]) + el("CpfCnpj", user[LOGIN])
                + "<Regionais><Regional>" + el("ID", user[FILIAL]) + el("Nome", user[NOME_FILIAL])
                + "<Concessionarias><Concessionaria>" + el("ID", user[DEALER]) + el("Nome", user[NOME_DEALER])
                + el("Cnpj", user[CNPJ_DEALER]) + el("CodigoMontadora", user[MONTADORA])
                + "</Concessionaria></Concessionarias></Regional></Regionais></Usuario>";
        return "<ObterUsuarioResponse><ObterUsuarioResult>" + usuario + "</ObterUsuarioResult></ObterUsuarioResponse>";
    }

    static String autenticar(String[] user, String senha) {
        String authentication;
        if (user == null) {
            authentication = el("AuthenticationStatus", "UsuarioNaoEncontrado") + el("AuthenticationStatusTexto", "Usuario nao encontrado");
        } else if (!user[SENHA].equals(senha)) {
            authentication = el("AuthenticationStatus", "SenhaInvalida") + el("AuthenticationStatusTexto", "Senha invalida");
        } else {
            StringBuilder permissoes = new StringBuilder();
            for (String permissao : user[PERMISSOES].split(",")) {
                permissoes.append(el("a:string", permissao.trim()));
            }
            authentication = el("AuthenticationStatus", "AutenticacaoOk") + el("CpfCnpj", user[LOGIN]) + el("NomeCompleto", user[NOME])
                    + el("Email", user[EMAIL]) + el("Cargo", user[CARGO]) + el("Dealer", user[DEALER]) + el("NomeDealer", user[NOME_DEALER])
                    + el("Montadora", user[MONTADORA]) + el("Filial", user[FILIAL]) + el("NomeFilial", user[NOME_FILIAL])
                    + el("CnpjDealer", user[CNPJ_DEALER])
                    + "<Permissoes xmlns:a=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">" + permissoes + "</Permissoes>";
        }
        return "<AutenticarUsuarioDealerResponse><AutenticarUsuarioDealerResult><Authentication>" + authentication
                + "</Authentication></AutenticarUsuarioDealerResult></AutenticarUsuarioDealerResponse>";
    }

    static String el(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
