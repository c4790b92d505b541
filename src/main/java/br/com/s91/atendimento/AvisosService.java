/*
 * Runs a foreground service that polls the server's api/avisos endpoint using the WebView session
 * cookie and turns each new entry into a notification on a channel chosen by its tone.
 * onStartCommand creates the channels, shows the fixed notification and starts one background
 * thread running repetir; onDestroy clears rodando and interrupts that thread. Each cycle reads
 * the host and cookie, and consultar fetches the JSON, advances the watermark desde, filters
 * repeats through vistos and hands each new entry to mostrar. The watermark is saved under
 * avisos_desde in the "atendimento" preferences, so a restarted service resumes from it.
 */
package br.com.s91.atendimento;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serviço em primeiro plano com uma notificação fixa ("Atendimento ativo") que consulta o
 * servidor por mensagens novas e as mostra como notificações, sem precisar abrir o app
 * (um GET a cada 8 segundos).
 */
public class AvisosService extends Service {
    static final String CANAL_SERVICO = "servico";
    /**
     * Used by the session-expired warning; it is the same id canalDoTom returns for "padrao" or
     * any unknown tone.
     */
    static final String CANAL_MSG = "mensagens";
    /**
     * Id 1 is the fixed notification and 2 the session warning; message ids start at 100, so they
     * never overwrite either one.
     */
    private static final int ID_SERVICO = 1;
    private static final long INTERVALO_MS = 8000;
    /** Pausa maior quando não há sessão: evita consultar o servidor a cada 8s sem motivo. */
    private static final long INTERVALO_SEM_SESSAO_MS = 45000;
    /** Marca d'água: a partir de quando pedimos avisos (segundos). */
    private long desde;
    /**
     * Holds "instancia|id" keys of entries already shown. Insertion order lets the trim in
     * consultar drop the oldest first. Only the loop thread touches it.
     */
    private final Set<String> vistos = new LinkedHashSet<>();
    /**
     * Written on the main thread in onStartCommand and onDestroy and read by the loop thread, so
     * it must be volatile.
     */
    private volatile boolean rodando;
    private Thread laco;
    /** Já avisamos o usuário de que a sessão expirou (uma vez só, para não inundar a gaveta). */
    private boolean avisouSessao;

    /**
     * On API 26+ startForegroundService requires a startForeground call soon after, and
     * onStartCommand makes that call on every start.
     */
    static void iniciar(Context ctx) {
        Intent i = new Intent(ctx, AvisosService.class);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    private NotificationManager nm() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /** Nome do canal conforme o tom (um canal por som). */
    private static String canalDoTom(String tom) {
        // tom comes from optString with a default, so it is not null here. A null would make the
        // switch throw.
        switch (tom) {
            case "suave":
                return "msg_suave";    // só vibra, sem som
            case "sino":
                return "msg_sino";     // toque do sistema, importância alta
            case "urgente":
                return "msg_urgente";  // som de alarme, importância alta
            default:
                return CANAL_MSG;
        }
    }

    /** Som do canal por tom. */
    private Uri somDoTom(String tom) {
        if (tom.equals("sino")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (tom.equals("urgente")) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); // padrão
    }

    /** Padrão de vibração por tom. */
    private long[] vibracaoDoTom(String tom) {
        // The first value is the delay before vibrating, then on/off durations in ms. For example,
        // "urgente" gives three 400 ms pulses separated by 200 ms pauses.
        if (tom.equals("suave")) return new long[]{0, 120};
        if (tom.equals("urgente")) return new long[]{0, 400, 200, 400, 200, 400};
        return new long[]{0, 250, 150, 250};
    }

    /**
     * Canais do Android não mudam de som depois de criados, por isso cada tom tem o seu
     * próprio canal.
     */
    private void criarCanal(String tom) {
        if (Build.VERSION.SDK_INT < 26) return;
        // Picks the name by index: "suave" 1, "sino" 2, "urgente" 3, and "padrao" or anything else
        // 0.
        String nome = new String[]{"Mensagens novas", "Mensagens: suave (só vibra)",
                "Mensagens: sino", "Mensagens: urgente (alarme)"}[
                tom.equals("suave") ? 1 : tom.equals("sino") ? 2 : tom.equals("urgente") ? 3 : 0];
        // Only "suave" gets default importance. The others get high importance, so they can appear
        // as heads-up notifications.
        NotificationChannel ch = new NotificationChannel(canalDoTom(tom), nome,
                tom.equals("suave") ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_HIGH);
        ch.enableVibration(true);
        ch.setVibrationPattern(vibracaoDoTom(tom));
        if (tom.equals("suave")) {
            // A null sound makes the channel silent, so "suave" only vibrates.
            ch.setSound(null, null);
        } else {
            ch.setSound(somDoTom(tom), new AudioAttributes.Builder()
                    .setUsage(tom.equals("urgente") ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        }
        // This runs on every start. Re-creating an existing channel id does not replace the sound
        // or vibration it already has.
        nm().createNotificationChannel(ch);
    }

    /** Toque na notificação: abre (ou traz à frente) a tela principal. */
    private PendingIntent abrirApp() {
        Intent i = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every notification uses request code 0 and the same intent, so they share one
        // PendingIntent that FLAG_UPDATE_CURRENT refreshes.
        return PendingIntent.getActivity(this, 0, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification.Builder construtor(String canal) {
        // Before API 26 there are no channels, so the canal argument is ignored.
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, canal) : new Notification.Builder(this);
    }

    /** Notificação fixa do serviço em primeiro plano. */
    private Notification fixa(String texto) {
        // setOnlyAlertOnce keeps the frequent text changes from atualizarFixa from sounding or
        // vibrating again.
        return construtor(CANAL_SERVICO)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("Atendimento ativo")
                .setContentText(texto)
                .setContentIntent(abrirApp())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 26) {
            nm().createNotificationChannel(
                    new NotificationChannel(CANAL_SERVICO, "Serviço de avisos", NotificationManager.IMPORTANCE_LOW));
            // "padrao" creates the "mensagens" channel, which is CANAL_MSG, used by the session
            // warning.
            for (String t : new String[]{"padrao", "suave", "sino", "urgente"}) criarCanal(t);
        }
        // Android 14+ exige declarar o tipo do serviço em primeiro plano no startForeground.
        Notification fixo = fixa("Recebendo avisos de mensagens novas");
        if (Build.VERSION.SDK_INT >= 34) startForeground(ID_SERVICO, fixo, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(ID_SERVICO, fixo);
        // onStartCommand can run again, for example when iniciar is called twice or after a
        // START_STICKY restart. The flag keeps it to a single polling thread.
        if (!rodando) {
            rodando = true;
            SharedPreferences p = getSharedPreferences("atendimento", MODE_PRIVATE);
            // 0 no primeiro uso: a primeira consulta só fixa a marca d'água.
            desde = p.getLong("avisos_desde", 0L);
            laco = new Thread(this::repetir, "avisos");
            laco.start();
        }
        return START_STICKY; // se o sistema matar o serviço, ele volta sozinho
    }

    @Override
    public void onDestroy() {
        rodando = false;
        // The interrupt wakes the thread from Thread.sleep so repetir returns at once. If it was
        // in network I/O instead, the loop stops at its next rodando check.
        if (laco != null) laco.interrupt();
        super.onDestroy();
    }

    private void atualizarFixa(String texto) {
        nm().notify(ID_SERVICO, fixa(texto));
    }

    /** Laço: pergunta ao servidor, mostra o que apareceu e espera. Erro não derruba o serviço. */
    private void repetir() {
        while (rodando) {
            // Keeps the 8 s pause when an exception skips the assignments below.
            long espera = INTERVALO_MS;
            try {
                SharedPreferences p = getSharedPreferences("atendimento", MODE_PRIVATE);
                String host = p.getString("host", "servidor.example");
                String base = "https://" + host + "/";
                String cookie = CookieManager.getInstance().getCookie(base);
                // A missing cookie or one without "sessao=" counts as logged out. No request is
                // made, and the next check is 45 s later.
                if (cookie == null || !cookie.contains("sessao=")) {
                    // Sem sessão ninguém vai receber aviso; espera o usuário entrar.
                    atualizarFixa("Abra o app e entre para receber os avisos");
                    espera = INTERVALO_SEM_SESSAO_MS;
                } else {
                    espera = consultar(base, cookie, p);
                }
            } catch (Exception e) {
                // Any failure in the cycle lands here: timeout, I/O, HTTP setup or invalid JSON.
                // The next try follows after 8 s.
                atualizarFixa("Sem conexão; tentando de novo");
            }
            try {
                Thread.sleep(espera);
            } catch (InterruptedException e) {
                // An interrupt ends the thread, and only onDestroy sends one.
                return;
            }
        }
    }

    /**
     * Um ciclo de consulta. Devolve a espera até o próximo ciclo, em milissegundos: a padrão
     * quando tudo vai bem, e a longa quando a sessão expirou.
     */
    private long consultar(String base, String cookie, SharedPreferences p) throws Exception {
        // desde is 0 on first use, which asks for everything but is handled below by only setting
        // the watermark.
        URL url = new URL(base + "api/avisos?desde=" + desde);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // At most 10 s to connect and 15 s to read, on top of the pause between cycles.
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("User-Agent", "AtendimentoApp/1.2 avisos");
        int codigo = c.getResponseCode();
        if (codigo != 200) c.disconnect(); // o corpo do erro não é lido: fecha a conexão
        if (codigo == 401) {
            atualizarFixa("Sessão expirada: abra o app e entre de novo");
            // Shows the warning once per expiry. A later 200 response resets avisouSessao, so a
            // second expiry warns again.
            if (!avisouSessao) {
                avisouSessao = true;
                // Uma notificação (não fixa) para o usuário perceber.
                nm().notify(2, construtor(CANAL_MSG)
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentTitle("Atendimento: entre de novo")
                        .setContentText("Sem a sessão, as mensagens novas não aparecem aqui.")
                        .setContentIntent(abrirApp())
                        .setAutoCancel(true).build());
            }
            return INTERVALO_SEM_SESSAO_MS;
        }
        // Any other status leaves desde and vistos untouched and retries after 8 s.
        if (codigo != 200) {
            atualizarFixa("Servidor indisponível; tentando de novo");
            return INTERVALO_MS;
        }
        avisouSessao = false;
        // Se o servidor reemitir o cookie, passa o novo ao CookieManager.
        String novo = c.getHeaderField("Set-Cookie");
        if (novo != null) {
            CookieManager.getInstance().setCookie(base, novo);
            CookieManager.getInstance().flush(); // grava já
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), "UTF-8"))) {
            while (true) {
                String linha = r.readLine();
                // The cap is checked before appending, so the body can pass 400000 characters by
                // one line. A body cut short here fails to parse and is handled as a connection
                // error.
                if (linha == null || sb.length() >= 400000) break; // teto defensivo: resposta absurda não trava o laço
                sb.append(linha);
            }
        }
        JSONObject o = new JSONObject(sb.toString());
        // A PRIMEIRA chamada só estabelece a marca d'água: não dispara o acumulado histórico.
        if (desde == 0) {
            // Uses the server's "agora" if present, else device time, both in seconds.
            desde = o.optLong("agora", System.currentTimeMillis() / 1000);
        } else {
            JSONArray avisos = o.optJSONArray("avisos");
            // Worked example: desde 1000 with ts values 1010 and 1030 gives marca 1030, and the
            // next desde is max(1000, 1010) = 1010. With no entries, marca stays 1000 and
            // max(1000, 980) keeps 1000, so the watermark never moves backwards.
            long marca = desde;
            if (avisos != null) {
                for (int i = 0; i < avisos.length(); i++) {
                    JSONObject a = avisos.getJSONObject(i);
                    marca = Math.max(marca, a.optLong("ts", 0));
                    // The dedupe key uses the entry id, so entries within the 20 s overlap are not
                    // shown twice.
                    String chave = a.optString("instancia") + "|" + a.optString("id");
                    if (vistos.add(chave)) mostrar(a);
                }
            }
            // Keeps at most 300 keys. An entry evicted here but still inside the overlap window
            // would be shown again.
            while (vistos.size() > 300) { // não deixa o conjunto crescer para sempre
                String velho = vistos.iterator().next();
                vistos.remove(velho);
            }
            // Recua 20 s na próxima consulta; as repetidas ficam barradas pelo conjunto de ids
            // já mostrados.
            desde = Math.max(desde, marca - 20);
        }
        // apply() writes asynchronously, so a restart right after may still read the previous
        // value.
        p.edit().putLong("avisos_desde", desde).apply();
        atualizarFixa("Recebendo avisos de mensagens novas");
        return INTERVALO_MS;
    }

    /**
     * Mostra uma notificação de mensagem nova. O id vem da instância e do jid, então
     * mensagens da mesma conversa se substituem.
     */
    private void mostrar(JSONObject a) {
        // Builds the key from instancia and jid, not the entry id, so each conversation keeps one
        // notification slot.
        String chave = a.optString("instancia") + "|" + a.optString("jid");
        String modo = a.optString("modo");
        String tom = a.optString("tom", "padrao");
        Notification.Builder b = construtor(canalDoTom(tom))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(a.optString("nome", "Cliente"))
                .setContentText(a.optString("previa", "Nova mensagem"))
                .setSubText(a.optString("rotulo", ""))
                .setContentIntent(abrirApp())
                .setAutoCancel(true);
        // Priority only matters below API 26. From 26 up, channel importance decides.
        if (modo.equals("prioridade")) b.setPriority(Notification.PRIORITY_MAX);
        // Below API 26 the sound and vibration must be set on each notification.
        if (Build.VERSION.SDK_INT < 26) {
            // Abaixo do Android 8 não há canal: o som entra direto na notificação.
            if (!tom.equals("suave")) b.setSound(somDoTom(tom));
            b.setVibrate(vibracaoDoTom(tom));
        }
        // The remainder lies between -99999 and 99999, so Math.abs cannot overflow, and ids fall
        // in 100..100099. Two conversations whose hashes collide replace each other's
        // notification.
        nm().notify(100 + Math.abs(chave.hashCode() % 100000), b.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
