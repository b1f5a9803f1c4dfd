/*
 * Stand-in for Asterisk, the telephony host that runs this back end's FastAGI scripts; Asterisk
 * itself can't be had here. It plays one call the way a dialplan line
 * agi://127.0.0.1/<script> does: it connects to the FastAGI server on 127.0.0.1:4573, sends the
 * agi_ environment of the request, answers GET VARIABLE from the NAME=VALUE arguments and from what
 * the script set during the call, records SET VARIABLE, answers VERBOSE, and at the end prints
 * every variable the script set as NAME=VALUE lines.
 *
 * Run: java stubs/AsteriskCall.java com.zalnevia.script.insertNewCall DB_CLI=923001234567 UNIQUE_CALL_ID=1700000000.1
 * The script may carry request parameters: 'com.zalnevia.script.getSurveyMenu?cellno=03001234567&survey_id=1'.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AsteriskCall {

	public static void main(String[] args) throws IOException {
		Map<String, String> channelVariables = new LinkedHashMap<>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			channelVariables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		for (Map.Entry<String, String> set : call(args[0], channelVariables).entrySet()) {
			System.out.println(set.getKey() + "=" + set.getValue());
		}
	}

	/**
	 * Plays one call of the script with the given channel variables and returns the variables
	 * that the script set, in the order it last set them.
	 */
	public static Map<String, String> call(String script, Map<String, String> channelVariables) throws IOException {
		Map<String, String> channel = new LinkedHashMap<>(channelVariables);
		Map<String, String> set = new LinkedHashMap<>();
		String uniqueId = channel.getOrDefault("UNIQUE_CALL_ID", System.currentTimeMillis() / 1000 + ".1");
		try (Socket socket = new Socket("127.0.0.1", 4573)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write("agi_network: yes\n"
					+ "agi_network_script: " + script + "\n"
					+ "agi_request: agi://127.0.0.1/" + script + "\n"
					+ "agi_channel: SIP/stand-in-00000001\n"
					+ "agi_language: en\n"
					+ "agi_type: SIP\n"
					+ "agi_uniqueid: " + uniqueId + "\n"
					+ "agi_version: 18.0.0\n"
					+ "agi_callerid: " + channel.getOrDefault("DB_CLI", "unknown") + "\n"
					+ "agi_calleridname: unknown\n"
					+ "agi_dnid: unknown\n"
					+ "agi_rdnis: unknown\n"
					+ "agi_context: default\n"
					+ "agi_extension: s\n"
					+ "agi_priority: 1\n"
					+ "agi_enhanced: 0.0\n"
					+ "agi_accountcode: \n"
					+ "agi_threadid: " + Thread.currentThread().getId() + "\n"
					+ "\n");
			out.flush();
			String command;
			while ((command = in.readLine()) != null) {
				List<String> words = words(command);
				String verb = words.size() > 1 ? (words.get(0) + " " + words.get(1)).toUpperCase() : command.toUpperCase();
				String reply;
				if (verb.equals("GET VARIABLE")) {
					String value = channel.get(words.get(2));
					reply = value == null ? "200 result=0" : "200 result=1 (" + value + ")";
				} else if (verb.equals("SET VARIABLE")) {
					channel.put(words.get(2), words.get(3));
					set.remove(words.get(2));
					set.put(words.get(2), words.get(3));
					reply = "200 result=1";
				} else if (verb.startsWith("VERBOSE")) {
					System.err.println("VERBOSE " + words.get(1));
					reply = "200 result=1";
				} else {
					reply = "510 Invalid or unknown command";
				}
				out.write(reply + "\n");
				out.flush();
			}
		}
		return set;
	}

	/** Splits an AGI command into words; a quoted word keeps its spaces and loses its escapes. */
	private static List<String> words(String command) {
		List<String> words = new ArrayList<>();
		int i = 0;
		while (i < command.length()) {
			char c = command.charAt(i);
			if (c == ' ') {
				i++;
			} else if (c == '"') {
				StringBuilder word = new StringBuilder();
				for (i++; i < command.length() && command.charAt(i) != '"'; i++) {
					if (command.charAt(i) == '\\' && i + 1 < command.length())
						i++;
					word.append(command.charAt(i));
				}
				words.add(word.toString());
				i++;
			} else {
				int end = command.indexOf(' ', i);
				end = end < 0 ? command.length() : end;
				words.add(command.substring(i, end));
				i = end;
			}
		}
		return words;
	}
}
