/*
 * Substituto (stand-in) do servidor do app, que não faz parte deste projeto: um servidor HTTPS
 * pequeno que responde só o que o AvisosService chama, GET /api/avisos?desde=N, calculando a
 * resposta a partir de um arquivo de dados e do pedido. A chave de localhost é feita pelo build
 * (mvn) em target/localhost.p12. Uso, da raiz do projeto, com o org.json do android-all:
 *   java -cp ANDROID_ALL.jar stubs/ServidorAvisos.java PORTA ARQUIVO.json SESSAO
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorAvisos {
    private static final Pattern DESDE = Pattern.compile("(?:^|&)desde=(-?\\d+)(?:&|$)");

    public static void main(String[] args) throws Exception {
        iniciar(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("Servidor de avisos em https://localhost:" + args[0] + "/");
    }

    /** Escuta em localhost:porta; o arquivo de dados é lido a cada pedido. */
    public static HttpsServer iniciar(int porta, Path dados, String sessao) throws Exception {
        char[] senha = "segredo".toCharArray();
        KeyStore chave = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/localhost.p12"))) {
            chave.load(in, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chave, senha);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/api/avisos", t -> {
            String cookie = t.getRequestHeaders().getFirst("Cookie");
            Matcher m = DESDE.matcher(String.valueOf(t.getRequestURI().getQuery()));
            int codigo;
            String corpo = "{\"erro\":\"pedido recusado\"}"; // os erros têm corpo, como num servidor real
            if (cookie == null || Arrays.stream(cookie.split(";")).map(String::trim)
                    .noneMatch(("sessao=" + sessao)::equals)) {
                codigo = 401;
            } else if (!m.find()) {
                codigo = 400;
            } else {
                try {
                    long desde = Long.parseLong(m.group(1));
                    JSONArray todos = new JSONObject(Files.readString(dados)).getJSONArray("avisos");
                    JSONArray novos = new JSONArray();
                    for (int i = 0; i < todos.length(); i++) {
                        if (todos.getJSONObject(i).getLong("ts") >= desde) novos.put(todos.get(i));
                    }
                    corpo = new JSONObject().put("agora", System.currentTimeMillis() / 1000)
                            .put("avisos", novos).toString();
                    codigo = 200;
                    t.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
                    t.getResponseHeaders().add("Set-Cookie", "sessao=" + sessao + "; Path=/");
                } catch (Exception e) {
                    codigo = 503; // arquivo ausente ou ilegível
                }
            }
            byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(codigo, b.length);
            try (OutputStream out = t.getResponseBody()) {
                out.write(b);
            }
        });
        s.start();
        return s;
    }
}
