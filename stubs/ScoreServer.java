/*
 * ScoreServer: stand-in for the game's online score server; that server is not part of this
 * project. It keeps one score table in memory, on 127.0.0.1 only, and answers the two requests
 * SyncThread sends, GET <Sync-URL><percent-encoded command>:
 *   synchronize,,,<key>   -> "OK:" + "id,name,score|..." for the best 9 scores, best first
 *   getpos,<score>,...    -> adds each score to the table (SyncThread sends no name, so under
 *                            "anon") and answers "OK:" + their positions, comma-separated
 * A score's position is its place in the table, which only grows: the n-th score added is at
 * position n, and synchronize gives that same number as the id, so the game recognises its own
 * scores on the next sync. The table starts with the NAME:SCORE arguments given at start (none by
 * default); SyncThread sends getpos only after synchronize gave it at least one entry. Nothing is
 * kept after the server stops.
 * Start: java stubs/ScoreServer.java [port [NAME:SCORE ...]]   (Java 11+, default port 8765)
 * The game's Sync-URL must then be http://127.0.0.1:8765/sync?
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer
{
	static class Score
	{
		final String name;
		final int score;
		
		Score(String name, int score)
		{
			this.name = name;
			this.score = score;
		}
	}
	
	// In the order the scores came; position = index + 1.
	static final List<Score> table = new ArrayList<>();
	
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		
		for (int i = 1; i < args.length; i++)
		{
			String[] entry = args[i].split(":");
			table.add(new Score(entry[0], Integer.parseInt(entry[1])));
		}
		
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
		System.out.println("score server stand-in on http://127.0.0.1:" + port + "/sync?");
	}
	
	static synchronized void handle(HttpExchange exchange) throws java.io.IOException
	{
		String query = exchange.getRequestURI().getRawQuery();
		String[] fields = URLDecoder.decode(query == null ? "" : query, "UTF-8").split(",", -1);
		StringBuilder answer = new StringBuilder("OK:");
		int status = 200;
		
		if (fields[0].equals("synchronize"))
		{
			List<Score> best = new ArrayList<>(table);
			best.sort((a, b) -> b.score - a.score);
			
			for (int i = 0; i < best.size() && i < 9; i++)
			{
				Score s = best.get(i);
				answer.append(i == 0 ? "" : "|").append(table.indexOf(s) + 1).append(',').append(s.name).append(',').append(s.score);
			}
		}
		else if (fields[0].equals("getpos"))
		{
			for (int i = 1; i < fields.length; i++)
			{
				table.add(new Score("anon", Integer.parseInt(fields[i].trim())));
				answer.append(i == 1 ? "" : ",").append(table.size());
			}
		}
		else
		{
			status = 400;
			answer.setLength(0);
			answer.append("unknown command");
		}
		
		System.out.println(String.join(",", fields) + " -> " + answer);
		
		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
