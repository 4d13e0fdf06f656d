package br.com.quaradex.gradar

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.StringReader
import java.util.Locale
import kotlin.jvm.Throws

/**
 * Ponte em memória entre o serviço de fundo e a UI. Guarda o banco (carregado uma
 * vez) e a telemetria mais recente.
 */
object RadarBus {
    /**
     * Name of the SharedPreferences file that filters and fixedDistance both read.
     */
    const val PREFS = "gradar"
    const val DB_FILE = "radares.csv"    // banco base em filesDir, substitui o embutido
    const val USER_FILE = "meus_pontos.csv"  // pontos adicionados manualmente (filesDir)
    const val EDIT_FILE = "edicoes.csv"      // sobreposições/exclusões dos embutidos (filesDir)
    const val CET_FILE = "cet.csv"
    const val DNIT_FILE = "dnit.csv"

    @Volatile var running = false
    // banco BASE (embutido / o do usuário) separado da FUSÃO com Meus pontos, para que
    // adicionar/remover um ponto próprio reconstrua o banco mesclado sem perder o resto
    @Volatile private var baseDb: RadarDb? = null
    /**
     * The merged view that readers get. Every change to the base, manual points or edits replaces
     * this reference with a freshly merged RadarDb; the existing object is never modified in
     * place.
     */
    @Volatile var db: RadarDb? = null
    // cache dos radares oficiais embutidos (assets)
    @Volatile private var dnitCache: List<Radar>? = null
    @Volatile var autoOpened = false
    @Volatile var activityVisible = false

    /**
     * Double-checked load: the first check skips the lock once db exists, and the second check
     * inside synchronized stops two threads that raced past the first from parsing and merging
     * twice.
     */
    fun loadDb(ctx: Context): RadarDb? {
        db?.let { return it }
        synchronized(this) {
            db?.let { return it }
            // prioridade: banco em filesDir ⟩ banco embutido.
            // Mescla também os pontos adicionados manualmente (meus_pontos.csv).
            val base = try {
                // A database saved in filesDir takes priority over the asset of the same name; the
                // asset is opened only when that file does not exist.
                val f = File(ctx.filesDir, DB_FILE)
                if (f.exists()) f.inputStream().bufferedReader().use { RadarDb.parse(it) }
                else ctx.assets.open(DB_FILE).bufferedReader().use { RadarDb.parse(it) }
            } catch (e: Exception) {
                // Any read or parse error leaves the base null, but the merge below still runs.
                // User points, official points and edits therefore still load. The result is
                // cached, so later calls do not retry the base until setBase is called.
                null
            }
            baseDb = base
            // Builds the merge and caches it in db before returning it.
            return RadarDb.merged(base, userPoints(ctx), dnitPoints(ctx), edits(ctx)).also { db = it }
        }
    }

    /** pontos adicionados manualmente pelo usuário (meus_pontos.csv) */
    fun userPoints(ctx: Context): List<Radar> {
        // A missing file means no manual points.
        val f = File(ctx.filesDir, USER_FILE)
        if (!f.exists()) return emptyList()
        return try {
            f.inputStream().bufferedReader().use { RadarDb.parse(it).radars }
        } catch (e: Exception) {
            // A parse error drops every manual point for this read, not just the bad line.
            emptyList()
        }
    }

    /** troca o banco base e reconstrói a fusão. */
    fun setBase(ctx: Context, base: RadarDb) {
        // Replaces the base and rebuilds under the same lock that loadDb and the writers use, so a
        // rebuild cannot interleave with another writer here.
        synchronized(this) { baseDb = base; db = RadarDb.merged(base, userPoints(ctx), dnitPoints(ctx), edits(ctx)) }
    }

    /**
     * Radares oficiais embutidos (assets/oficial.csv), lidos uma vez e guardados em cache.
     */
    fun dnitPoints(ctx: Context): List<Radar> {
        // Checked without a lock, so two first callers may both read the asset. Each stores an
        // equally parsed list, and the last one stored wins.
        dnitCache?.let { return it }
        val out = ArrayList<Radar>()
        for (f in listOf("oficial.csv")) {
            val pts = try {
                // A missing or unreadable asset adds nothing instead of failing the whole load.
                ctx.assets.open(f).bufferedReader().use { RadarDb.parse(it).radars }
            } catch (e: Exception) {
                emptyList()
            }
            out.addAll(pts)
        }
        // The cache is stored even when it is empty, so a failed asset read is not retried for the
        // life of the process.
        dnitCache = out
        return out
    }

    /** quantos radares oficiais foram carregados */
    fun dnitCount(ctx: Context): Int = dnitPoints(ctx).size

    /** grava um ponto manual no meus_pontos.csv e reconstrói a fusão imediatamente */
    fun addUserPoint(ctx: Context, lat: Double, lon: Double, type: RadarType, limit: Int) {
        synchronized(this) {
            // Longitude comes before latitude, and the limit is written twice. For lat -23.5, lon
            // -46.6 and limit 60 this gives "-46.600000,-23.500000,<name> - 60 kmh@60". Locale.US
            // keeps the decimal point as a dot, so a comma-decimal locale cannot split the fields.
            val line = String.format(Locale.US, "%.6f,%.6f,%s - %d kmh@%d\n", lon, lat, type.csvName(), limit, limit)
            // appendText creates the file if it does not exist yet.
            File(ctx.filesDir, USER_FILE).appendText(line)
            db = RadarDb.merged(baseDb, userPoints(ctx), dnitPoints(ctx), edits(ctx))
        }
    }

    /** quantos pontos manuais o usuário tem */
    fun userPointCount(ctx: Context): Int = userPoints(ctx).size

    /** apaga todos os pontos manuais e reconstrói a fusão */
    fun clearUserPoints(ctx: Context) {
        synchronized(this) {
            File(ctx.filesDir, USER_FILE).delete()
            // The file was just deleted, so an empty list is passed directly instead of rereading
            // from disk.
            db = RadarDb.merged(baseDb, emptyList(), dnitPoints(ctx), edits(ctx))
        }
    }

    /** quais tipos o usuário ligou para alertar (chaves f_* das Preferences).
     *  FIXO, SEMAFORO_RADAR e OUTRO alertam sempre. Perigos (BURACO e demais
     *  perigos) usam "f_perigo". */
    fun filters(ctx: Context): Set<RadarType> {
        // Every toggle defaults to true, so with no stored preferences every type is in the set.
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val s = HashSet<RadarType>()
        s += RadarType.FIXO          // sempre alerta
        s += RadarType.SEMAFORO_RADAR // sempre alerta
        s += RadarType.OUTRO         // desconhecido/novo — sempre alerta
        if (p.getBoolean("f_movel", true)) s += RadarType.MOVEL
        // semáforo-radar alerta sempre, fora do toggle da câmera
        if (p.getBoolean("f_camera", true)) s += RadarType.SEMAFORO_CAMERA
        if (p.getBoolean("f_policia", true)) s += RadarType.POLICIA
        if (p.getBoolean("f_lombada", true)) s += RadarType.LOMBADA
        // A single switch turns on or off all six hazard types together.
        if (p.getBoolean("f_perigo", true)) {
            s += RadarType.PERIGO
            s += RadarType.BURACO
            s += RadarType.ESCORREGADIA
            s += RadarType.OLEO
            s += RadarType.LOMBADA_FISICA
            s += RadarType.REDUTOR
        }
        if (p.getBoolean("f_trecho", true)) {
            s += RadarType.TRECHO_INICIO
            s += RadarType.TRECHO_FIM
        }
        return s
    }

    /**
     * Distância fixa (m) de aviso, padrão 400. Valor 0 ou menor devolve null
     * (sem distância fixa).
     */
    fun fixedDistance(ctx: Context): Double? {
        // Example: a stored 250 gives 250.0, while a stored 0 or -1 gives null.
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("dist", 400)
        return if (v > 0) v.toDouble() else null
    }

    // --- edições/exclusões dos radares EMBUTIDOS, por chave (edicoes.csv) ---

    /** mapa chave → edição. */
    fun edits(ctx: Context): Map<String, RadarEdit> {
        // Read from disk on every call, so each rebuild sees the current edicoes.csv.
        val f = File(ctx.filesDir, EDIT_FILE)
        if (!f.exists()) return emptyMap()
        return try {
            parseEdits(f.readLines())
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Accepts "key;del" or "key;mod;lat;lon;type;limit". If a key appears more than once, the
     * later line replaces the value, while the LinkedHashMap keeps the key's first position. Lines
     * with a bad lat or lon, too few fields or an unknown action are skipped. A bad limit becomes
     * 0.
     */
    fun parseEdits(lines: List<String>): Map<String, RadarEdit> {
        val m = LinkedHashMap<String, RadarEdit>()
        try {
            for (l in lines) {
                val p = l.trim().split(';')
                if (p.size >= 2 && p[1] == "del") {
                    // A deletion only needs del=true; writeEdits never writes these placeholder
                    // values.
                    m[p[0]] = RadarEdit(true, 0.0, 0.0, RadarType.OUTRO, 0)
                } else if (p.size >= 6 && p[1] == "mod") {
                    val la = p[2].toDoubleOrNull(); val lo = p[3].toDoubleOrNull()
                    if (la != null && lo != null) m[p[0]] = RadarEdit(false, la, lo, RadarType.fromCsv(p[4]), p[5].toIntOrNull() ?: 0)
                }
            }
        } catch (e: Exception) {
            // linhas já lidas até o erro são mantidas
        }
        return m
    }

    /**
     * Rewrites the whole file in map order, producing exactly the two line shapes that parseEdits
     * accepts.
     */
    private fun writeEdits(ctx: Context, m: Map<String, RadarEdit>) {
        val b = StringBuilder()
        for ((k, e) in m) {
            if (e.del) b.append(k).append(";del\n")
            else b.append(String.format(Locale.US, "%s;mod;%.6f;%.6f;%s;%d\n", k, e.lat, e.lon, e.type.csvName(), e.limit))
        }
        File(ctx.filesDir, EDIT_FILE).writeText(b.toString())
    }

    /** reconstrói a fusão em memória a partir da base + pontos manuais + overlay (sem reler base). */
    fun rebuild(ctx: Context) {
        // Rereads the manual points and edits from disk but reuses the cached base and official
        // lists. It does not take the lock itself; the writers below call it inside theirs.
        db = RadarDb.merged(baseDb, userPoints(ctx), dnitPoints(ctx), edits(ctx))
    }

    /** grava a edição de uma chave e reconstrói a fusão. */
    fun setEdit(ctx: Context, okey: String, e: RadarEdit) {
        synchronized(this) {
            // Copies the current edits, sets one key, persists and rebuilds, so db always matches
            // the file just written.
            val m = LinkedHashMap(edits(ctx)); m[okey] = e; writeEdits(ctx, m); rebuild(ctx)
        }
    }

    /** remove edições das chaves dadas (desfazer exclusão/alteração) e reconstrói a fusão. */
    fun removeEdits(ctx: Context, keys: Collection<String>) {
        synchronized(this) {
            // Keys that have no edit are ignored, and the file is rewritten even when nothing
            // changed.
            val m = LinkedHashMap(edits(ctx)); for (k in keys) m.remove(k); writeEdits(ctx, m); rebuild(ctx)
        }
    }

    var dbChanged: (() -> Unit)? = null
    var last: RadarUpdate? = null
    var listener: ((RadarUpdate) -> Unit)? = null

    /** status do GPS. */
    var gpsStatus: String = "aguardando GPS"
    /** chamado quando o status muda. */
    var statusListener: (() -> Unit)? = null
    /** callback de atualização do overlay. */
    var overlayRefresh: (() -> Unit)? = null
    /** callback de retorno automático. */
    var autoReturn: (() -> Unit)? = null

    // --- export/import de "meus pontos" + exclusões (linhas prefixadas) ---

    /** junta meus pontos (meus_pontos.csv) + edições (edicoes.csv) num texto com prefixo P;/E; por linha. */
    @Throws(FileNotFoundException::class)
    fun exportMine(ctx: Context): String {
        // This header has no P; or E; prefix, so importMine ignores it like any other unprefixed
        // line.
        val out = StringBuilder("#G-RADAR meus pontos v1\n")
        val up = File(ctx.filesDir, USER_FILE)
        // Lines are trimmed and blank lines dropped; the P; prefix marks a manual-point line.
        if (up.exists()) up.forEachLine { if (it.isNotBlank()) out.append("P;").append(it.trim()).append('\n') }
        val ef = File(ctx.filesDir, EDIT_FILE)
        if (ef.exists()) ef.forEachLine { if (it.isNotBlank()) out.append("E;").append(it.trim()).append('\n') }
        return out.toString()
    }

    /** importa um texto exportado: P = ponto novo (dedup por posição), E = edição dos embutidos. */
    fun importMine(ctx: Context, text: String): Pair<Int, Int> {
        synchronized(this) {
            // Positions already stored. Because have.add returns false for a repeat, duplicates
            // inside the imported text are also dropped, not only those already on disk.
            val have = HashSet(userPoints(ctx).map { RadarDb.key(it.lat, it.lon) })
            val newPts = StringBuilder(); val edLines = ArrayList<String>()
            var np = 0; var ne = 0
            for (raw in text.lines()) {
                val l = raw.trim()
                when {
                    l.startsWith("P;") -> {
                        val line = l.substring(2)
                        // Each P line is parsed alone; a line that yields no radar is skipped and
                        // not counted.
                        val r = RadarDb.parse(StringReader(line).buffered()).radars.firstOrNull()
                        if (r != null && have.add(RadarDb.key(r.lat, r.lon))) { newPts.append(line).append('\n'); np++ }
                    }
                    // Edit lines are collected and parsed together after the loop.
                    l.startsWith("E;") -> edLines.add(l.substring(2))
                }
            }
            if (newPts.isNotEmpty()) File(ctx.filesDir, USER_FILE).appendText(newPts.toString())
            if (edLines.isNotEmpty()) {
                val m = LinkedHashMap(edits(ctx))
                // ne counts distinct keys after parseEdits collapses duplicates, including keys
                // that overwrite an existing edit.
                for ((k, e) in parseEdits(edLines)) { m[k] = e; ne++ }
                writeEdits(ctx, m)
            }
            // Rebuilds even when nothing was imported.
            rebuild(ctx)
            // Example: three P lines where one repeats a stored position, plus one E line, returns
            // (2, 1).
            return Pair(np, ne)
        }
    }

    // --- "Meus pontos": edição/exclusão dos pontos próprios ---

    /** reescreve meus_pontos.csv a partir da lista dada. */
    private fun writeUserPoints(ctx: Context, pts: List<Radar>) {
        val b = StringBuilder()
        // Same line format as addUserPoint, so userPoints can parse the rewritten file.
        for (r in pts) b.append(String.format(Locale.US, "%.6f,%.6f,%s - %d kmh@%d\n", r.lon, r.lat, r.type.csvName(), r.limit, r.limit))
        File(ctx.filesDir, USER_FILE).writeText(b.toString())
    }

    /** edita o ponto manual da chave: novo=null apaga; caso contrário substitui por 'novo'. */
    fun updateUserPoint(ctx: Context, okey: String, novo: Radar?) {
        synchronized(this) {
            // A null novo makes mapNotNull drop the match. Every point whose position gives the
            // same key is replaced or removed, not only the first.
            val pts = userPoints(ctx).mapNotNull { r -> if (RadarDb.key(r.lat, r.lon) == okey) novo else r }
            writeUserPoints(ctx, pts)
            rebuild(ctx)
        }
    }

    /** exclui vários pontos manuais (chaves) e reconstrói. */
    fun deleteUserPoints(ctx: Context, keys: Set<String>) {
        synchronized(this) {
            // Keeps only the points whose position key is not in keys, then rewrites and rebuilds.
            val pts = userPoints(ctx).filter { !keys.contains(RadarDb.key(it.lat, it.lon)) }
            writeUserPoints(ctx, pts)
            rebuild(ctx)
        }
    }
}
