package br.com.s91.atendimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.ServidorAvisos;

@RunWith(RobolectricTestRunner.class)
public class AvisosServiceTest {
    private static final String DADOS = "{\"avisos\":["
            + "{\"instancia\":\"a\",\"id\":\"1\",\"jid\":\"j1\",\"nome\":\"Ana\",\"previa\":\"Oi\",\"rotulo\":\"Loja\",\"tom\":\"suave\",\"ts\":1000},"
            + "{\"instancia\":\"a\",\"id\":\"2\",\"jid\":\"j2\",\"nome\":\"Bia\",\"previa\":\"Olá\",\"rotulo\":\"Loja\",\"tom\":\"sino\",\"ts\":1010},"
            + "{\"instancia\":\"a\",\"id\":\"2\",\"jid\":\"j9\",\"nome\":\"Bia de novo\",\"tom\":\"sino\",\"ts\":1010},"
            + "{\"instancia\":\"b\",\"id\":\"3\",\"jid\":\"j3\",\"nome\":\"Caio\",\"previa\":\"Urgente!\",\"rotulo\":\"Filial\",\"tom\":\"urgente\",\"modo\":\"prioridade\",\"ts\":1030},"
            + "{\"instancia\":\"b\",\"id\":\"4\",\"jid\":\"j4\",\"nome\":\"Davi\",\"previa\":\"E aí\",\"rotulo\":\"Filial\",\"tom\":\"outro\",\"ts\":1020}]}";

    @Rule public TemporaryFolder pasta = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("atendimento", Context.MODE_PRIVATE);
    private ServiceController<AvisosService> servico;
    private HttpsServer servidor;

    @After
    public void encerrar() throws Exception {
        if (servico != null) servico.destroy();
        if (servidor != null) servidor.stop(0);
        esperar(() -> lacosVivos() == 0);
    }

    /** Abre o app como o launcher e inicia o serviço com a intent que ele pediu. */
    private AvisosService iniciarPeloApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        servico = Robolectric.buildService(AvisosService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return servico.get();
    }

    private static int portaLivre() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sobe o substituto do servidor e aponta o app para ele, com o cookie do login. */
    private void entrar(String dados, String sessaoDoServidor, String cookie) throws Exception {
        int porta = portaLivre();
        Path arquivo = pasta.getRoot().toPath().resolve("avisos.json");
        if (dados != null) Files.writeString(arquivo, dados);
        servidor = ServidorAvisos.iniciar(porta, arquivo, sessaoDoServidor);
        prefs.edit().putString("host", "localhost:" + porta).commit();
        CookieManager.getInstance().setCookie("https://localhost:" + porta + "/", cookie);
    }

    private static void esperar(BooleanSupplier condicao) throws InterruptedException {
        long limite = System.currentTimeMillis() + 15000;
        while (!condicao.getAsBoolean()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < limite);
            Thread.sleep(50);
        }
    }

    private String textoFixo() {
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static long lacosVivos() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("avisos") && t.isAlive()).count();
    }

    /** Conexões do app ainda abertas com o substituto, contadas pelo ss (iproute2). */
    private long conexoesAbertas() {
        try {
            Process ss = new ProcessBuilder("ss", "-Htn", "state", "established",
                    "dst", "127.0.0.1:" + servidor.getAddress().getPort()).start();
            return new String(ss.getInputStream().readAllBytes()).lines().count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void abrirOAppMostraOSiteEIniciaOServico() {
        prefs.edit().putString("host", "loja.example").commit();
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) shadowOf(tela).getContentView();
        assertEquals("https://loja.example/", shadowOf(web).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(tela).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(AvisosService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void inicioMostraFixaCriaCanaisEUmLacoSo() throws Exception {
        AvisosService s = iniciarPeloApp();
        assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("Atendimento ativo",
                shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[mensagens, msg_sino, msg_suave, msg_urgente, servico]", nm.getNotificationChannels().stream()
                .map(NotificationChannel::getId).sorted().collect(Collectors.toList()).toString());
        servico.startCommand(0, 2);
        assertEquals(1, lacosVivos());
    }

    @Test
    public void semSessaoPedeParaEntrar() throws Exception {
        CookieManager.getInstance().setCookie("https://servidor.example/", "outro=1");
        iniciarPeloApp();
        esperar(() -> "Abra o app e entre para receber os avisos".equals(textoFixo()));
    }

    @Test
    public void toqueNaNotificacaoAbreATela() {
        iniciarPeloApp();
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(nm).getNotification(1).contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onDestroyEncerraOLaco() throws Exception {
        iniciarPeloApp();
        assertEquals(1, lacosVivos());
        servico.destroy();
        servico = null;
        esperar(() -> lacosVivos() == 0);
    }

    @Test
    public void primeiraRespostaSoFixaAMarca() throws Exception {
        entrar(DADOS, "s1", "sessao=s1");
        long antes = System.currentTimeMillis() / 1000;
        iniciarPeloApp();
        esperar(() -> prefs.getLong("avisos_desde", 0) != 0);
        long desde = prefs.getLong("avisos_desde", 0);
        assertTrue(desde >= antes && desde <= System.currentTimeMillis() / 1000);
        assertEquals(0, Arrays.stream(nm.getActiveNotifications()).filter(n -> n.getId() != 1).count());
    }

    @Test
    public void avisosNovosViramNotificacoes() throws Exception {
        // Cookie "Secure" do login; o servidor o reemite sem Secure.
        entrar(DADOS, "s1", "sessao=s1; Secure");
        prefs.edit().putLong("avisos_desde", 500).commit();
        iniciarPeloApp();
        esperar(() -> prefs.getLong("avisos_desde", 0) != 500);
        assertEquals(1010, prefs.getLong("avisos_desde", 0));
        String[][] esperadas = {
                {"a|j1", "Ana", "Oi", "Loja", "msg_suave"},
                {"a|j2", "Bia", "Olá", "Loja", "msg_sino"},
                {"b|j3", "Caio", "Urgente!", "Filial", "msg_urgente"},
                {"b|j4", "Davi", "E aí", "Filial", "mensagens"}};
        for (String[] e : esperadas) {
            Notification n = shadowOf(nm).getNotification(100 + Math.abs(e[0].hashCode() % 100000));
            assertNotNull(e[1], n);
            assertEquals(e[1], n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(e[2], n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(e[3], n.extras.getString(Notification.EXTRA_SUB_TEXT));
            assertEquals(e[4], n.getChannelId());
        }
        StatusBarNotification[] todas = nm.getActiveNotifications();
        assertEquals(5, todas.length); // a fixa e uma por aviso novo; o repetido não
        assertEquals("sessao=s1", CookieManager.getInstance().getCookie("http://localhost:" + servidor.getAddress().getPort() + "/"));
    }

    @Test
    public void sessaoExpiradaMudaAFixaEAvisaNa2() throws Exception {
        entrar(DADOS, "nova", "sessao=velha");
        iniciarPeloApp();
        esperar(() -> "Sessão expirada: abra o app e entre de novo".equals(textoFixo()));
        assertNotNull(shadowOf(nm).getNotification(2));
        esperar(() -> conexoesAbertas() == 0); // o corpo do 401 não é lido, mas a conexão se fecha
    }

    @Test
    public void servidorForaOuSemConexaoContinuaTentando() throws Exception {
        entrar(null, "s1", "sessao=s1");
        iniciarPeloApp();
        esperar(() -> "Servidor indisponível; tentando de novo".equals(textoFixo()));
        esperar(() -> conexoesAbertas() == 0);
        servico.destroy();
        servidor.stop(0);
        iniciarPeloApp();
        esperar(() -> "Sem conexão; tentando de novo".equals(textoFixo()));
    }
}
