// Stand-in for the street-light management server (the real one commands field devices, so it is
// not rebuilt here). A small HTTP server on 127.0.0.1 that keeps its data in memory, seeded from
// data.json beside it, and answers every Controller/Action the app calls under /api/, plus the
// update check and the download under /app/.
//
// Start: mvn -B -q test-compile exec:java@server [-Dlightcontrol.server.port=8080]
package lightserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class LightServer(port: Int = 0) {
    /** The server's tables (users, projects, areas, boxes, modules, circuits, policies, details, version). */
    val data = JSONObject(LightServer::class.java.getResource("data.json")!!.readText())
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    /** The package /app/ hands out as the update: not an Android package, so not signed like the app. */
    val updateFile = "LightControl update package of the stand-in server\n".repeat(2048).toByteArray()

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun rows(table: String): List<JSONObject> = data.getJSONArray(table).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun row(table: String, key: String, value: Any?): JSONObject? = rows(table).find { it.opt(key)?.toString() == value?.toString() }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply: ByteArray? = when {
            path == "/app/update.json" -> JSONObject(data.getJSONObject("version").toString())
                    .put("length", updateFile.size)
                    .put("downloadPath", "http://${exchange.requestHeaders.getFirst("Host")}/app/" + data.getJSONObject("version").getString("outputFile"))
                    .toString().toByteArray()
            path == "/app/" + data.getJSONObject("version").getString("outputFile") -> updateFile
            path.startsWith("/api/") -> api(path.removePrefix("/api/"), query, body)?.toString()?.toByteArray()
            else -> null
        }
        exchange.responseHeaders.add("Content-Type", if (path.endsWith(".apk")) "application/octet-stream" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, reply?.size?.toLong() ?: -1)
        exchange.responseBody.use { if (reply != null) it.write(reply) }
    }

    private fun ok() = JSONObject().put("success", true)

    private fun fail(message: String) = JSONObject().put("success", false).put("errorMessage", message)

    private fun api(action: String, q: Map<String, String>, body: String): JSONObject? = when (action) {
        "User/Login" -> {
            val user = row("users", "userId", q["userId"])
            if (user == null || user.getString("password") != q["password"]) fail("用户名或密码错误")
            else ok().put("user", JSONObject(user.toString()))
        }
        "Project/GetAllProjects" -> ok().put("projects", JSONArray(rows("projects")
                .filter { q["agentId"] == "null" || it.get("agentId").toString() == q["agentId"] }
                .map { JSONObject(it.toString()).put("agentName", row("agents", "agentId", it.get("agentId"))!!.getString("agentName")) }))
        "ProjectArea/GetControlAreas" -> ok().put("controlAreas", JSONArray(rows("areas").filter { it.get("projectId").toString() == q["projectId"] }
                .map { JSONObject(it.toString()).put("policyName", policyName(it.opt("policyId"))) }))
        "ControlBox/GetControlBoxes" -> ok().put("controlBoxes", JSONArray(rows("boxes").filter { it.get("areaId").toString() == q["id"] }
                .map { inherit(it, row("areas", "areaId", it.get("areaId"))!!.opt("policyId")) }))
        "ControlModule/GetControlModules" -> ok().put("controlModules", JSONArray(rows("modules").filter { it.getString("deviceId") == q["id"] }
                .map { inherit(it, policyOf("box", it.getString("deviceId"))) }))
        "ControlCircuit/GetControlCircuits" -> ok().put("controlCircuits", JSONArray(circuitsOf(q["id"])
                .map { inherit(it, policyOf("module", it.get("moduleId"))).put("moduleAddress", module(it).getInt("moduleAddress")).put("deviceId", module(it).getString("deviceId")) }))
        "ControlModule/ReadStatus" -> ok().put("controlCircuits", JSONArray(circuitsOf(q["id"])
                .map { JSONObject().put("circuitId", it.getInt("circuitId")).put("circuitStatus", it.getInt("circuitStatus")) }))
        "Project/Control" -> control(q["status"], circuitsUnder("project", q["projectId"]))
        "ProjectArea/Control" -> control(q["status"], circuitsUnder("area", q["id"]))
        "ControlBox/Control" -> control(q["status"], circuitsUnder("box", q["id"]))
        "ControlModule/Control" -> control(q["status"], circuitsUnder("module", q["id"]))
        "ControlCircuit/Control" -> control(q["status"], circuitsUnder("circuit", q["id"]))
        "ProjectArea/ApplyPolicy" -> applyPolicy(row("areas", "areaId", q["areaId"]), q["policyId"])
        "ControlBox/ApplyPolicy" -> applyPolicy(row("boxes", "deviceId", q["deviceId"]), q["policyId"])
        "ControlModule/ApplyPolicy" -> applyPolicy(row("modules", "moduleId", q["moduleId"]), q["policyId"])
        "ControlCircuit/ApplyPolicy" -> applyPolicy(row("circuits", "circuitId", q["circuitId"]), q["policyId"])
        "ControlCircuit/ChangeName" -> row("circuits", "circuitId", q["id"])?.let {
            it.put("circuitName", q["name"])
            ok().put("name", q["name"])
        } ?: fail("回路不存在")
        "ControlPolicy/GetControlPolicies" -> {
            val policies = rows("policies").filter { q["isAll"] == "true" || it.get("agentId").toString() == q["agentId"] }
            val ids = policies.map { it.getInt("policyId") }
            ok().put("controlPolicies", JSONArray(policies.map { policy ->
                val json = JSONObject(policy.toString())
                // The single-period form reads a policy's first period from the policy itself
                rows("details").find { it.getInt("policyId") == policy.getInt("policyId") }?.let { first ->
                    for (key in listOf("weekDay", "onTime", "offTime", "onEnable", "offEnable")) json.put(key, first.get(key))
                }
                json
            })).put("details", JSONArray(rows("details").filter { it.getInt("policyId") in ids }))
        }
        "ControlPolicy/GetApplyFor" -> ok().put("policyApplies", JSONArray(applies(q["policyId"])))
        "ControlPolicy/Add" -> JSONObject(body).let { savePolicy(it, listOf(it)) }
        "ControlPolicy/Edit" -> JSONObject(body).let { policy ->
            val details = rows("details").filter { it.getInt("policyId") == policy.getInt("policyId") }
            savePolicy(policy, listOf(policy) + details.drop(1))
        }
        "ControlPolicy/AddPolicy", "ControlPolicy/EditPolicy" -> JSONObject(body).let { json ->
            val details = json.getJSONArray("details")
            savePolicy(json.getJSONObject("policy"), (0 until details.length()).map { details.getJSONObject(it) })
        }
        "ControlPolicy/DeleteBatch" -> {
            val removed = JSONArray()
            val result = JSONArray()
            val policies = JSONArray(body)
            for (i in 0 until policies.length()) {
                val policy = row("policies", "policyId", policies.getJSONObject(i).getInt("policyId")) ?: continue
                val name = policy.getString("policyName")
                if (applies(policy.get("policyId").toString()).isNotEmpty()) {
                    result.put("策略“$name”正在使用，未删除")
                } else {
                    remove("policies") { it === policy }
                    remove("details") { it.getInt("policyId") == policy.getInt("policyId") }
                    removed.put(policy.getInt("policyId"))
                    result.put("策略“$name”已删除")
                }
            }
            ok().put("removed", removed).put("result", result)
        }
        else -> null
    }

    private fun policyName(policyId: Any?) = row("policies", "policyId", policyId)?.getString("policyName") ?: JSONObject.NULL

    /** The policy that a level's children inherit: its own, else the one it inherits itself. */
    private fun policyOf(level: String, id: Any?): Any? = when (level) {
        "box" -> row("boxes", "deviceId", id)!!.let { box -> box.opt("policyId").takeIf { it != JSONObject.NULL } ?: row("areas", "areaId", box.get("areaId"))!!.opt("policyId") }
        else -> row("modules", "moduleId", id)!!.let { module -> module.opt("policyId").takeIf { it != JSONObject.NULL } ?: policyOf("box", module.get("deviceId")) }
    }

    private fun inherit(row: JSONObject, parentPolicyId: Any?): JSONObject {
        val own = row.opt("policyId").takeIf { it != JSONObject.NULL }
        return JSONObject(row.toString()).put("parentPolicyId", parentPolicyId ?: JSONObject.NULL)
                .put("policyName", policyName(own ?: parentPolicyId))
    }

    private fun module(circuit: JSONObject) = row("modules", "moduleId", circuit.get("moduleId"))!!

    private fun circuitsOf(moduleId: String?) = rows("circuits").filter { it.get("moduleId").toString() == moduleId }

    private fun circuitsUnder(level: String, id: String?): List<JSONObject> = when (level) {
        "project" -> rows("areas").filter { it.get("projectId").toString() == id }.flatMap { circuitsUnder("area", it.get("areaId").toString()) }
        "area" -> rows("boxes").filter { it.get("areaId").toString() == id }.flatMap { circuitsUnder("box", it.getString("deviceId")) }
        "box" -> rows("modules").filter { it.getString("deviceId") == id }.flatMap { circuitsOf(it.get("moduleId").toString()) }
        "module" -> circuitsOf(id)
        else -> listOfNotNull(row("circuits", "circuitId", id))
    }

    private fun control(status: String?, circuits: List<JSONObject>): JSONObject {
        if (status != "0" && status != "1") return fail("开关状态无效")
        circuits.forEach { it.put("circuitStatus", status.toInt()) }
        return ok()
    }

    private fun applyPolicy(target: JSONObject?, policyId: String?): JSONObject {
        if (target == null) return fail("对象不存在")
        if (policyId == "0") {
            target.put("policyId", JSONObject.NULL)
            return ok()
        }
        val policy = row("policies", "policyId", policyId) ?: return fail("策略不存在")
        target.put("policyId", policy.getInt("policyId"))
        return ok()
    }

    private fun applies(policyId: String?): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        fun add(type: String, id: Any, area: JSONObject, box: JSONObject?, module: JSONObject?, circuit: JSONObject?) = list.add(JSONObject()
                .put("id", id).put("type", type).put("tableName", type).put("policyId", policyId!!.toInt())
                .put("areaName", area.getString("areaName")).put("boxName", box?.getString("deviceName"))
                .put("moduleName", module?.let { "模块 " + it.getInt("moduleAddress") }).put("circuitName", circuit?.getString("circuitName")))
        fun uses(it: JSONObject) = it.opt("policyId")?.toString() == policyId
        fun boxArea(box: JSONObject) = row("areas", "areaId", box.get("areaId"))!!
        rows("areas").filter(::uses).forEach { add("ProjectArea", it.getInt("areaId"), it, null, null, null) }
        rows("boxes").filter(::uses).forEach { add("ControlBox", it.getString("deviceId"), boxArea(it), it, null, null) }
        rows("modules").filter(::uses).forEach {
            val box = row("boxes", "deviceId", it.getString("deviceId"))!!
            add("ControlModule", it.getInt("moduleId"), boxArea(box), box, it, null)
        }
        rows("circuits").filter(::uses).forEach {
            val box = row("boxes", "deviceId", module(it).getString("deviceId"))!!
            add("ControlCircuit", it.getInt("circuitId"), boxArea(box), box, module(it), it)
        }
        return list
    }

    /** Adds (policyId 0) or changes a policy and replaces its periods; answers the policy's id. */
    private fun savePolicy(policy: JSONObject, periods: List<JSONObject>): JSONObject {
        val name = policy.optString("policyName").trim()
        if (name.isEmpty()) return fail("策略名称不能为空")
        var id = policy.optInt("policyId")
        if (rows("policies").any { it.getString("policyName") == name && it.getInt("policyId") != id }) return fail("策略名称已存在")
        if (id == 0) {
            id = nextId("policies", "policyId")
            data.getJSONArray("policies").put(JSONObject().put("policyId", id).put("agentId", policy.opt("agentId") ?: JSONObject.NULL))
        }
        val stored = row("policies", "policyId", id) ?: return fail("策略不存在")
        stored.put("policyName", name)
        remove("details") { it.getInt("policyId") == id }
        for (period in periods) {
            data.getJSONArray("details").put(JSONObject().put("detailsId", nextId("details", "detailsId")).put("policyId", id)
                    .put("weekDay", period.optInt("weekDay")).put("onTime", period.getString("onTime")).put("offTime", period.getString("offTime"))
                    .put("onEnable", period.optBoolean("onEnable", true)).put("offEnable", period.optBoolean("offEnable", true)))
        }
        return ok().put("policyId", id)
    }

    private fun nextId(table: String, key: String) = (rows(table).maxOfOrNull { it.getInt(key) } ?: 0) + 1

    private fun remove(table: String, predicate: (JSONObject) -> Boolean) {
        data.put(table, JSONArray(rows(table).filterNot(predicate)))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("lightcontrol.server.port", "8080").toInt()
            LightServer(port).start()
            println("Stand-in server: http://127.0.0.1:$port/api/ and http://127.0.0.1:$port/app/ (Ctrl+C stops it)")
        }
    }
}
