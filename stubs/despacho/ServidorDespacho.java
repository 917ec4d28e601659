// Stand-in for the dispatch server (a server that commands taxis, not part of this app): a small
// HTTP server on this machine, at the address that the app's url_sci and url2 settings name, with
// its state in memory. Clients and service states are set through its Java methods, as the
// dispatch office would set them (a driver accepting, moving, finishing).
package despacho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorDespacho implements HttpHandler {

	static class Servicio {
		String empresa, cliente, distancia, fecha_asignado;
		String estado = "2|x";
		final List<String> solicitudes = new ArrayList<String>();
	}

	private final HttpServer server;
	private final Map<String, JSONObject> clientes = new HashMap<String, JSONObject>();
	private final Map<String, Servicio> servicios = new LinkedHashMap<String, Servicio>();
	private int ultimo_id = 0;

	public ServidorDespacho() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/", this);
		server.start();
	}

	public void detener() {
		server.stop(0);
	}

	/** The client that revisa_ingreso_usuarioapp answers for the empresa. */
	public synchronized void agregarCliente(String empresa, String id, String nombres, String celular) throws JSONException {
		clientes.put(empresa, new JSONObject().put("cont_id", id).put("cont_nombres", nombres).put("cont_celular", celular));
	}

	/** A new service, searching ("2|x"); gives its id. */
	public synchronized String crearServicio(String empresa, String cliente) {
		Servicio servicio = new Servicio();
		servicio.empresa = empresa;
		servicio.cliente = cliente;
		String id = "" + (++ultimo_id);
		servicios.put(id, servicio);
		return id;
	}

	/** A driver accepts the service or, when it has one already, moves. */
	public synchronized void asignar(String id, String placa, double latitud, double longitud, String datos, String distancia) {
		Servicio servicio = servicios.get(id);
		servicio.estado = "1|" + latitud + "," + longitud + "|" + placa + "|" + datos;
		servicio.distancia = distancia;
		if (servicio.fecha_asignado == null)
			servicio.fecha_asignado = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** "2|x": the driver dropped it and the search goes on; "2|z": the service ended. */
	public synchronized void cambiarEstado(String id, String estado) {
		Servicio servicio = servicios.get(id);
		servicio.estado = estado;
		servicio.fecha_asignado = null;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> campos = new HashMap<String, String>();
		String cuerpo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : cuerpo.split("&")) {
			String[] partes = par.split("=", 2);
			if (partes.length == 2)
				campos.put(URLDecoder.decode(partes[0], "UTF-8"), URLDecoder.decode(partes[1], "UTF-8"));
		}
		String respuesta;
		try {
			respuesta = responder(exchange.getRequestURI().getPath().substring(1), campos);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = respuesta == null ? new byte[0] : respuesta.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(respuesta == null ? 404 : 200, bytes.length);
		OutputStream salida = exchange.getResponseBody();
		salida.write(bytes);
		salida.close();
	}

	private synchronized String responder(String ruta, Map<String, String> campos) throws JSONException {
		if (ruta.equals("revisa_ingreso_usuarioapp")) {
			JSONArray cliente = new JSONArray();
			if (clientes.containsKey(campos.get("ca_empresa")))
				cliente.put(clientes.get(campos.get("ca_empresa")));
			return new JSONObject().put("comando", "72").put("cliente_tc", cliente).toString();
		}
		if (ruta.equals("servicios_activos")) {
			JSONArray lista = new JSONArray();
			for (Map.Entry<String, Servicio> entrada : servicios.entrySet()) {
				Servicio servicio = entrada.getValue();
				if (servicio.estado.startsWith("1|") && servicio.empresa.equals(campos.get("ca_empresa"))
						&& servicio.cliente.equals(campos.get("cliente")))
					lista.put(new JSONObject().put("id", entrada.getKey()).put("placa1", servicio.estado.split("\\|")[2])
							.put("distancia", servicio.distancia).put("fecha_asignado", servicio.fecha_asignado));
			}
			return new JSONObject().put("servicios", lista).toString();
		}
		if (!ruta.equals("servicio"))
			return null;
		String oculto = campos.get("oculto");
		if ("1".equals(oculto))
			return "1|" + crearServicio(campos.get("empresa"), campos.get("cliente"));
		Servicio servicio = servicios.get(campos.get("idsrv"));
		if (servicio == null)
			return "";
		if ("2".equals(oculto))
			return servicio.estado;
		servicio.solicitudes.add(oculto + "|" + campos.get("placa"));
		return "Solicitud " + servicio.solicitudes.size() + " (" + oculto + ") recibida para la placa " + campos.get("placa");
	}
}
