/*
 * The only screen: a status line, the map (map.html in a WebView), the live alert panel and the button
 * bar. The database and My points pages are laid over the map, one at a time, and held in page. Report
 * and edit flows run through the listener classes beside this file.
 */
package br.com.quaradex.gradar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.HashSet
import java.util.Locale

/**
 * Builds the app's one screen in code and ties it to the alert service and the map page. A
 * vertical column (status line, WebView map weighted to fill, live panel, button bar) sits inside
 * a FrameLayout, so the database and My points pages can be stacked above it and removed again.
 * RadarBus carries fixes and status from RadarService into showLive and refreshStatus.
 * reloadMapRadars turns the points near the map centre into a JSON array, keeps it in cachedJson
 * and pushes it to map.html only once mapReady is set. Edits run on worker threads through runEdit
 * or afterEdit, which force the next reload.
 */
class MainActivity : Activity() {
    lateinit var prefs: SharedPreferences
    lateinit var map: WebView
    /**
     * Set by MapClient.onPageFinished. Every evaluateJavascript call here checks it first, so
     * nothing is sent before map.html has loaded; the cachedJson list is sent when the page
     * finishes.
     */
    @Volatile var mapReady = false
    /** página aberta sobre o mapa, ou null */
    var page: View? = null
    /** célula da última carga de radares; Long.MIN_VALUE força a próxima */
    var lastCell = Long.MIN_VALUE
    /** último JSON de radares enviado ao mapa, reenviado quando a página carrega */
    var cachedJson: String? = null
    /** o banco que o mapa mostra */
    var mapDbVersion: RadarDb? = null
    /** centro do mapa, informado pela página */
    @Volatile var centerLat = -23.55
    /**
     * Together with centerLat, the centre used before the page reports its own through
     * MapBridge.center. Both are volatile because the bridge writes them from a WebView thread.
     */
    @Volatile var centerLon = -46.63
    lateinit var statusLine: TextView
    lateinit var livePanel: TextView
    /**
     * Pages are added to this frame after the column, so they draw over the map; closePage removes
     * them.
     */
    private lateinit var root: FrameLayout
    private lateinit var alertsButton: Button
    /** ponto que aguarda o OK do modo mover */
    private var moving: Radar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences(RadarBus.PREFS, MODE_PRIVATE)
        map = WebView(this)
        map.settings.javaScriptEnabled = true
        map.webViewClient = MapClient(this)
        map.addJavascriptInterface(MapBridge(this), "GRadar")
        statusLine = TextView(this).apply { setPadding(16, 8, 16, 8) }
        livePanel = TextView(this).apply { setPadding(16, 8, 16, 8); textSize = 18f; setTextColor(Color.WHITE); setBackgroundColor(Color.rgb(33, 33, 33)) }
        val bar = LinearLayout(this)
        // Kept in a field because refreshStatus rewrites its text. Each bar button gets width 0
        // and weight 1, so the four buttons share the bar equally.
        alertsButton = button("Alertas", MapButtonClickListener(::toggleAlerts))
        for (b in listOf(button("Reportar", MapButtonClickListener(::askReport)), button("Centralizar", MapButtonClickListener(::centerOnMe)),
                button("Banco", MapButtonClickListener(::openDbPage)), alertsButton)) bar.addView(b, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        val col = LinearLayout(this)
        col.orientation = LinearLayout.VERTICAL
        col.addView(statusLine)
        // Height 0 with weight 1 gives the map whatever height the status line, live panel and bar
        // leave free.
        col.addView(map, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        col.addView(livePanel)
        col.addView(bar)
        root = FrameLayout(this)
        root.addView(col)
        setContentView(root)
        // The bridge is registered before this load, so the page's script can call GRadar from its
        // first run.
        map.loadUrl("file:///android_asset/map.html")

        // The service calls these from its own callbacks, so each one moves to the UI thread.
        // onDestroy sets them back to null so the bus stops calling this instance.
        RadarBus.listener = { u -> runOnUiThread { showLive(u) } }
        RadarBus.statusListener = { runOnUiThread { refreshStatus() } }
        RadarBus.autoReturn = { runOnUiThread(BackRunnable(this)) }
        refreshStatus()
        // The database is read off the UI thread, and CreateRefreshRunnable is posted back once
        // RadarBus.loadDb returns.
        Thread { RadarBus.loadDb(this); runOnUiThread(CreateRefreshRunnable(this)) }.start()
        // RadarService sets running in its onCreate. When the service has already started, for
        // example after it brought this activity up itself, it is not started a second time.
        if (!RadarBus.running) startAlerts()
    }

    /**
     * RadarService reads activityVisible on each Announce event and opens this activity only when
     * it is false.
     */
    override fun onResume() { super.onResume(); RadarBus.activityVisible = true }
    override fun onPause() { RadarBus.activityVisible = false; super.onPause() }

    override fun onDestroy() {
        RadarBus.listener = null; RadarBus.statusListener = null; RadarBus.autoReturn = null
        super.onDestroy()
    }

    /** liga o serviço de alertas, pedindo antes a permissão de localização */
    private fun startAlerts() {
        // When permission is missing, onRequestPermissionsResult calls this again after a grant,
        // and the second pass starts the service directly.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            startForegroundService(Intent(this, RadarService::class.java))
        else requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_GPS)
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<out String>, results: IntArray) {
        if (req != REQ_GPS) return
        // An empty result array, as when the request is dismissed, counts as a denial.
        if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) startAlerts()
        else { RadarBus.gpsStatus = "sem permissão de localização"; refreshStatus() }
    }

    private fun toggleAlerts() {
        // running only changes inside the service's onCreate and onDestroy, so this refresh can
        // still show the old state. Those methods call statusListener, which refreshes the line
        // again.
        if (RadarBus.running) stopService(Intent(this, RadarService::class.java)) else startAlerts()
        refreshStatus()
    }

    fun refreshStatus() {
        // Example: "GPS ok (±5 m) · 1200 pontos · alertas ligados". With no database loaded, the
        // count shows 0.
        statusLine.text = "${RadarBus.gpsStatus} · ${RadarBus.db?.size ?: 0} pontos · alertas ${if (RadarBus.running) "ligados" else "desligados"}"
        alertsButton.text = if (RadarBus.running) "Desligar alertas" else "Ligar alertas"
    }

    /** envia ao mapa os pontos dos tipos ligados ao redor do centro, se a célula ou o banco mudaram */
    fun reloadMapRadars() {
        // With no database yet nothing is sent. The load started in onCreate triggers another call
        // afterwards.
        val db = RadarBus.db ?: return
        val cell = db.cellKey(centerLat, centerLon)
        // The list is rebuilt only when the centre moves into another cell or the RadarDb object
        // is replaced. The check uses identity (===), so any new database instance counts as a
        // change. Setting lastCell to Long.MIN_VALUE forces a rebuild.
        if (cell == lastCell && db === mapDbVersion) return
        lastCell = cell; mapDbVersion = db
        val types = RadarBus.filters(this)
        val js = StringBuilder("[")
        // Each kept point becomes [okey, lat, lon, limit, kind], e.g.
        // ["k",-23.55,-46.65,60,"fixo"]. The comma check skips the separator before the first
        // entry.
        for (r in db.near(centerLat, centerLon)) if (r.type in types) {
            if (js.length > 1) js.append(',')
            js.append("[\"").append(r.okey).append("\",").append(r.lat).append(',').append(r.lon).append(',')
                .append(r.limit).append(",\"").append(kindOf(r.type)).append("\"]")
        }
        // The list is stored even when the map is not ready, so MapClient can send it as soon as
        // the page finishes.
        cachedJson = js.append(']').toString()
        if (mapReady) map.evaluateJavascript("setRadars($cachedJson)", null)
    }

    /** tipo de marcador que o map.html colore */
    fun kindOf(type: RadarType): String = when {
        type.hazard -> "perigo"
        type == RadarType.MOVEL -> "movel"
        type == RadarType.SEMAFORO_CAMERA -> "camera"
        type == RadarType.POLICIA -> "policia"
        type == RadarType.TRECHO_INICIO || type == RadarType.TRECHO_FIM -> "trecho"
        type == RadarType.OUTRO -> "outro"
        else -> "fixo"
    }

    /** depois de uma mudança feita fora do runEdit */
    fun afterEdit(msg: String) {
        // RadarService sets dbChanged to push the new database into its engine; without the
        // service it is null and skipped. Clearing lastCell and cachedJson makes the reload
        // rebuild even if the centre has not moved.
        RadarBus.dbChanged?.invoke()
        lastCell = Long.MIN_VALUE; cachedJson = null
        refreshStatus()
        reloadMapRadars()
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun runEdit(keys: Collection<String>, msg: String, work: () -> Unit) {
        // The work lambda runs on a new thread inside RunEditWork, together with the affected
        // point keys and the message to show.
        Thread(RunEditWork(work, this, keys, msg)).start()
    }

    /** ponto próprio: reescrito sob a chave nova; ponto embutido: correção sob a chave original */
    fun applyChange(r: Radar, lat: Double, lon: Double, type: RadarType, limit: Int, msg: String) {
        // A point without okey is addressed by the key of its current coordinates.
        val k = r.okey ?: RadarDb.key(r.lat, r.lon)
        // src 2 is a user point ("meu ponto" on the card). It is rewritten at rounded coordinates,
        // and both the old and the new key are passed. distinct() drops the new key when rounding
        // leaves the position unchanged. Other points keep their key and get a correction with
        // unrounded coordinates.
        if (r.src == 2) {
            val la = stored(lat); val lo = stored(lon)
            runEdit(listOf(k, RadarDb.key(la, lo)).distinct(), msg) { RadarBus.updateUserPoint(this, k, Radar(0, la, lo, type, limit)) }
        } else runEdit(listOf(k), msg) { RadarBus.setEdit(this, k, RadarEdit(false, lat, lon, type, limit)) }
    }

    fun saveReport(lat: Double, lon: Double, type: RadarType, limit: Int) {
        // Rounding happens before the key is built, so the key matches the coordinates that the
        // CSV will hold.
        val la = stored(lat); val lo = stored(lon)
        runEdit(listOf(RadarDb.key(la, lo)), "Ponto salvo") { RadarBus.addUserPoint(this, la, lo, type, limit) }
    }

    /** a coordenada como o meus_pontos.csv a guarda (6 casas), para que a chave do marcador confira */
    private fun stored(v: Double) = "%.6f".format(Locale.US, v).toDouble()

    private fun dialog() = AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
    private fun labels(types: Array<RadarType>) = types.map { it.label }.toTypedArray()

    private fun askReport() {
        // RadarBus.last is read now, so the "Aqui" choice uses the fix current when the dialog
        // opened, or null when there is no fix yet.
        dialog().setTitle("Reportar").setItems(arrayOf("Aqui (posição atual)", "Escolher no mapa"), ReportDialogListener(RadarBus.last, this)).show()
    }

    fun reportAt(lat: Double, lon: Double, title: String) {
        // The report list is a fixed subset. OUTRO, offered by askType, is not in it.
        val types = arrayOf(RadarType.FIXO, RadarType.MOVEL, RadarType.SEMAFORO_RADAR, RadarType.SEMAFORO_CAMERA, RadarType.POLICIA,
            RadarType.LOMBADA, RadarType.TRECHO_INICIO, RadarType.TRECHO_FIM, RadarType.PERIGO)
        dialog().setTitle(title).setItems(labels(types), ReportTypeListener(types, this, lat, lon)).setNegativeButton("Cancelar", null).show()
    }

    fun askLimit(done: (Int) -> Unit) {
        // The tapped index is mapped back into this array. 0 is the last entry, shown as "Sem
        // limite", and lim() prints nothing for it.
        val limits = intArrayOf(20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 0)
        val items = limits.map { if (it > 0) "$it km/h" else "Sem limite" }.toTypedArray()
        dialog().setTitle("Limite de velocidade").setItems(items, LimitClickListener(done, limits)).show()
    }

    fun askHazard(done: (RadarType) -> Unit) {
        val hz = RadarType.entries.filter { it.hazard }.toTypedArray()
        dialog().setTitle("Tipo de perigo").setItems(labels(hz), HazardClickListener(done, hz)).show()
    }

    fun askType(done: (RadarType) -> Unit) {
        val types = RadarType.entries.toTypedArray()
        dialog().setTitle("Tipo do ponto").setItems(labels(types), TypeClickListener(done, types)).show()
    }

    /**
     * Nothing is shown when there is no database or the key is unknown. Origin is checked in
     * order: user point, then edited, then src 1, then "banco".
     */
    fun showRadarCard(key: String, edit: Boolean) {
        val r = RadarBus.db?.byKey(key) ?: return
        val origin = when { r.src == 2 -> "meu ponto"; r.edited -> "corrigido"; r.src == 1 -> "oficial"; else -> "banco" }
        val info = "${r.type.label}${lim(r.limit)} ($origin)"
        if (!edit) {
            dialog().setTitle("Ponto de alerta").setMessage(info)
                .setPositiveButton("Editar") { _, _ -> TapRunnable(this, key, 1).run() }.setNegativeButton("Fechar", null).show()
            return
        }
        // Each action pairs a label with what it does. The item list shows the card text first, so
        // the action labels start at the second item.
        val actions = ArrayList<Pair<String, () -> Unit>>()
        actions.add("Mudar tipo" to { askType(RadarTypeChange(this, r)) })
        actions.add("Mudar limite" to { askLimit(RadarLimitChange(this, r)) })
        // "Mover" only records the point and puts the page into move mode. The change itself
        // happens in finishMove when the page confirms. If the map is not ready, the point is
        // recorded but move mode never starts.
        actions.add("Mover" to { moving = r; if (mapReady) map.evaluateJavascript("moveMode(true,${r.lat},${r.lon})", null) })
        actions.add("Remover" to {
            dialog().setTitle("Remover este ponto?").setPositiveButton("Remover", RemoveClickListener(r, this)).setNegativeButton("Cancelar", null).show()
        })
        // Only points carrying a correction offer restoring the original.
        if (r.edited) actions.add("Restaurar original" to RestoreRadarAction(r, this))
        dialog().setTitle("Editar ponto").setItems(arrayOf(info) + actions.map { it.first }, ActionDialogClick(actions)).show()
    }

    fun finishMove(lat: Double, lon: Double) {
        // moving is cleared before the change is applied, so a repeated confirmation finds nothing
        // and returns. Type and limit stay as they were.
        val r = moving ?: return
        moving = null
        applyChange(r, lat, lon, r.type, r.limit, "Ponto movido")
    }

    private fun centerOnMe() {
        // Nothing moves until the service has published a fix; without one the user gets a toast.
        val u = RadarBus.last
        if (u == null) Toast.makeText(this, "Aguarde o sinal do GPS.", Toast.LENGTH_SHORT).show()
        else if (mapReady) map.evaluateJavascript("follow=true;goTo(${u.lat},${u.lon})", null)
    }

    /** painel ao vivo: pontos ligados a até 2 km à frente, média do trecho e excesso em vermelho */
    private fun showLive(u: RadarUpdate) {
        // A point is kept if its type is enabled, it lies within 2000 m and, when a heading is
        // known, the bearing to it is within 90° of that heading. Example: heading 10 and bearing
        // 350 give a difference of 20, so the point is kept; bearing 190 gives 180, so it is
        // dropped. With no heading, every point within 2 km counts.
        val types = RadarBus.filters(this)
        val ahead = ArrayList<Pair<Radar, Double>>()
        for (r in RadarBus.db?.near(u.lat, u.lon).orEmpty()) {
            if (r.type !in types) continue
            val d = Geo.distance(u.lat, u.lon, r.lat, r.lon)
            if (d <= 2000.0 && (u.heading == null || Geo.angleDiff(u.heading, Geo.bearing(u.lat, u.lon, r.lat, r.lon)) <= 90.0)) ahead.add(r to d)
        }
        val st = u.state
        val lines = arrayListOf<CharSequence>("${u.speedKmh.toInt()} km/h")
        // The section average line is shown only while the state has one. The limit is added only
        // when it is above 0.
        st?.sectionAvg?.let { lines.add("Média do trecho: ${it.toInt()} km/h" + if (st.sectionLimit > 0) " (limite ${st.sectionLimit})" else "") }
        // The kept points are sorted by AheadComparator and at most three become lines under the
        // speed.
        ahead.sortedWith(AheadComparator()).take(3).mapTo(lines, LiveAlertLabel())
        livePanel.text = lines.joinToString("\n")
        // The panel turns red while the engine reports overspeed and returns to dark grey
        // otherwise.
        livePanel.setBackgroundColor(if (st?.overspeed == true) Color.rgb(198, 40, 40) else Color.rgb(33, 33, 33))
        if (mapReady) map.evaluateJavascript("setPos(${u.lat},${u.lon})", null)
    }

    // --- páginas sobre o mapa ---

    fun closePage() {
        // Does nothing when no page is open.
        page?.let { root.removeView(it) }
        page = null
    }

    private fun showPage(title: String, fill: (LinearLayout) -> Unit) {
        val p = LinearLayout(this)
        p.orientation = LinearLayout.VERTICAL
        p.setPadding(24, 16, 24, 16)
        p.addView(text(title).apply { textSize = 20f })
        p.addView(button("Fechar", FormButtonClickListener(::closePage)))
        fill(p)
        val sv = ScrollView(this)
        sv.setBackgroundColor(Color.WHITE)
        sv.addView(p)
        // The open page is removed before the new one is added, so at most one page is stacked
        // over the map.
        closePage()
        root.addView(sv)
        page = sv
    }

    /**
     * Point counts, alert filters, warning distance, volume, sound tests, file actions and
     * deletion all sit on this one page.
     */
    fun openDbPage() = showPage("Banco de dados") { p ->
        p.addView(text("Banco: ${RadarBus.db?.size ?: 0} pontos\nOficiais: ${RadarBus.dnitCount(this)}\n" +
            "Meus pontos: ${RadarBus.userPointCount(this)}\nCache de mapas: ${TileCache.sizeMb(this)} MB"))
        p.addView(text("Alertar também"))
        for ((key, label) in listOf("f_movel" to "Radar móvel", "f_camera" to "Semáforo com câmera", "f_policia" to "Polícia Rodoviária",
                "f_lombada" to "Lombada eletrônica", "f_perigo" to "Perigos na pista", "f_trecho" to "Radar de trecho")) {
            val c = CheckBox(this)
            c.text = label
            c.isChecked = prefs.getBoolean(key, true)
            // A missing key counts as enabled. A change resets lastCell so the map list is rebuilt
            // with the new filter.
            c.setOnCheckedChangeListener(FormCheckListener(this, key) { lastCell = Long.MIN_VALUE; reloadMapRadars() })
            p.addView(c)
        }
        // 0 is stored for "Automática"; with nothing saved, 400 is selected.
        radios(p, "Distância do aviso", "dist", intArrayOf(0, 200, 300, 400, 500, 700, 1000), 400) { if (it == 0) "Automática" else "$it m" }
        radios(p, "Volume", "vol", intArrayOf(25, 50, 75, 100), 100) { "$it%" }
        for (k in Sounds.Kind.entries) {
            val name = when (k) { Sounds.Kind.ATTENTION -> "aviso"; Sounds.Kind.TICK -> "trecho"; Sounds.Kind.TICK_OVER -> "trecho acima"; Sounds.Kind.PASS -> "passagem"; Sounds.Kind.OVER -> "excesso" }
            // The volume is read at each click, so a change made above takes effect on the next
            // test.
            p.addView(button("Testar som: $name", FormButtonClickListener { SoundTest(k, prefs.getInt("vol", 100)).run() }))
        }
        p.addView(button("Carregar banco", FormButtonClickListener { pick(Intent.ACTION_OPEN_DOCUMENT, REQ_LOAD) }))
        p.addView(button("Exportar meus pontos", FormButtonClickListener { pick(Intent.ACTION_CREATE_DOCUMENT, REQ_EXPORT) }))
        p.addView(button("Importar meus pontos", FormButtonClickListener { pick(Intent.ACTION_OPEN_DOCUMENT, REQ_IMPORT) }))
        p.addView(button("Meus pontos", FormButtonClickListener(::openMineList)))
        p.addView(button("Apagar todos os meus pontos", FormButtonClickListener {
            dialog().setTitle("Apagar todos os meus pontos?").setPositiveButton("Apagar") { _, _ ->
                Thread { RadarBus.clearUserPoints(this); runOnUiThread(AfterEditRunnable(this, "Meus pontos apagados")) }.start()
            }.setNegativeButton("Cancelar", null).show()
        }))
        p.addView(button("Limpar cache de mapas", FormButtonClickListener {
            Thread { TileCache.clear(this); runOnUiThread(RefreshRunnable(this)) }.start()
        }))
    }

    private fun radios(p: LinearLayout, title: String, key: String, values: IntArray, def: Int, label: (Int) -> String) {
        p.addView(text(title))
        val g = RadioGroup(this)
        // If the saved value is not one of the choices, no button starts checked.
        val cur = prefs.getInt(key, def)
        for (i in values.indices) {
            val b = RadioButton(this)
            b.text = label(values[i])
            g.addView(b)
            b.isChecked = values[i] == cur
            // The initial check is set before the listener is attached, so building the page does
            // not write to prefs.
            b.setOnCheckedChangeListener(RadioCheckListener(this, key, values, i))
        }
        p.addView(g)
    }

    fun openMineList() = showPage("Meus pontos") { p ->
        val selPts = HashSet<String>()
        val selEd = HashSet<String>()
        for (r in RadarBus.userPoints(this))
            p.addView(row("${r.type.label}${lim(r.limit)}", SelectPointToggle(selPts, RadarDb.key(r.lat, r.lon)),
                MineRowClickListener(this, r.lat, r.lon)))
        p.addView(button("Apagar marcados", FormButtonClickListener(DeleteConfirmAction(selPts, this))))
        p.addView(text("Correções de radares"))
        for ((k, e) in RadarBus.edits(this)) {
            // Correction keys are "lat,lon" text. A removal is located from its key, and a change
            // is located at the new coordinates it stores.
            val at = k.split(',')
            val label = if (e.del) "Removido · $k" else "Alterado · ${e.type.label}${lim(e.limit)}"
            p.addView(row(label, SelectEditToggle(selEd, k),
                if (e.del) MineRowClickListener(this, at[0].toDouble(), at[1].toDouble()) else MineRowClickListener(this, e.lat, e.lon)))
        }
        p.addView(button("Desfazer correções marcadas", FormButtonClickListener(RestoreEditsAction(selEd, this))))
    }

    private fun row(label: String, toggle: (Boolean) -> Unit, click: View.OnClickListener): View {
        val l = LinearLayout(this)
        val c = CheckBox(this)
        // The checkbox only changes the selection; tapping the label runs the row's click action.
        c.setOnCheckedChangeListener { _, on -> toggle(on) }
        val t = text(label)
        t.setOnClickListener(click)
        l.addView(c)
        l.addView(t, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        return l
    }

    /** " · 60 km/h", ou nada sem limite */
    private fun lim(limit: Int) = if (limit > 0) " · $limit km/h" else ""
    private fun text(s: String) = TextView(this).apply { text = s; setPadding(0, 12, 0, 4) }
    private fun button(s: String, click: View.OnClickListener) = Button(this).apply { text = s; setOnClickListener(click) }

    // --- arquivos escolhidos pelo usuário ---

    private fun pick(action: String, req: Int) {
        val i = Intent(action).addCategory(Intent.CATEGORY_OPENABLE)
        // Export suggests a CSV file name; load and import accept any file type.
        if (req == REQ_EXPORT) i.setType("text/csv").putExtra(Intent.EXTRA_TITLE, "gradar_meus_pontos.csv") else i.type = "*/*"
        startActivityForResult(i, req)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker or a result without a URI does nothing.
        if (res != RESULT_OK || uri == null) return
        var msg = ""
        // File work runs off the UI thread. msg is set by the matching branch or by the catch, and
        // it is always shown at the end. After a failure, RefreshRunnable is not posted.
        Thread {
            try {
                when (req) {
                    REQ_LOAD -> {
                        val f = File(filesDir, RadarBus.DB_FILE)
                        // The chosen file is copied over DB_FILE first, and that copy is what gets
                        // parsed and passed to setBase.
                        contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
                        val db = f.bufferedReader().use { RadarDb.parse(it) }
                        RadarBus.setBase(this, db)
                        msg = "Banco carregado: ${db.size} pontos"
                    }
                    REQ_EXPORT -> {
                        contentResolver.openOutputStream(uri)!!.use { it.write(RadarBus.exportMine(this).toByteArray()) }
                        msg = "Meus pontos exportados"
                    }
                    REQ_IMPORT -> {
                        // importMine returns the number of points and the number of corrections
                        // read from the whole file text.
                        val (np, ne) = RadarBus.importMine(this, contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() })
                        msg = "Importados: $np pontos e $ne correções"
                    }
                }
                runOnUiThread(RefreshRunnable(this))
            } catch (e: Exception) {
                msg = "Falha: ${e.message}"
            }
            runOnUiThread(ToastRunnable(this, msg))
        }.start()
    }

    /**
     * One request code for the permission prompt and one for each of the three file pickers, told
     * apart in the two result callbacks.
     */
    companion object {
        const val REQ_GPS = 1
        const val REQ_LOAD = 2
        const val REQ_EXPORT = 3
        const val REQ_IMPORT = 4
    }
}
