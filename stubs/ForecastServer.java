/*
 * Stand-in for the forecast site www.meteo-app.example, which can't be had here: a small
 * working replacement, not the site itself. It answers GET /pogoda/p_view.php?city_num=<code>
 * with that city's three-day forecast from the data file (stubs/forecast.txt), in the form that
 * drawScr.SendData reads: a header field (the code), then for each day its date, sky code, day
 * and night temperature, precipitation, humidity, wind direction and wind speed, every field
 * ended with '|', the whole answer in windows-1251. A code with no line gets 404.
 *
 * Run from the project's root: java stubs/ForecastServer.java PORT
 * The app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ForecastServer implements HttpHandler {
	static final String PATH = "/pogoda/p_view.php";
	private final Path data;

	public ForecastServer(Path data) {
		this.data = data;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext(PATH, new ForecastServer(Paths.get("stubs", "forecast.txt")));
		server.start();
		System.out.println("forecast stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String code = query != null && query.startsWith("city_num=") ? query.substring(9) : "";
		String answer = forecast(code);
		byte[] body = (answer == null ? "" : answer).getBytes("windows-1251");
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The answer for a city code, or null when the data file has no line for it. */
	String forecast(String code) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || !f[0].equals(code))
				continue;
			StringBuilder answer = new StringBuilder(code).append('|');
			Calendar day = Calendar.getInstance();
			SimpleDateFormat dayMonth = new SimpleDateFormat("dd.MM");
			for (int i = 0; i < 3; i++) {
				answer.append(dayMonth.format(day.getTime())).append('|');
				for (int j = 1; j <= 7; j++)
					answer.append(f[7 * i + j]).append('|');
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
			return answer.toString();
		}
		return null;
	}
}
