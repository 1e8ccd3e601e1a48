/*
 * Produces copy-ready text that registers this server, under SERVER_NAME, with one of several MCP
 * clients. Each Client constant carries a label and a hint and overrides setup(url, token) to pick
 * a format: a shell command, a JSON file entry, a TOML table, or JSON that launches a proxy
 * through npx. The plain JSON shapes all come from jsonEntry, which varies only the root key, the
 * URL key and whether a type line is written. URL and token are quoted with Json.write everywhere
 * except the claude command line, which inserts them as they are.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.List;

/**
 * The registration snippet for each client, built from the server's URL and token.
 */
final class ClientSetup {

	/** The server's name in every snippet. */
	static final String SERVER_NAME = "knime";

	/** A client the panel has a snippet for. */
	enum Client {
		CLAUDE_CODE("Claude Code", "Run in a terminal.") {
			@Override
			String setup(String url, String token) {
				return claudeCode(url, token);
			}
		},
		CLAUDE_DESKTOP("Claude Desktop", "Needs Node.js. Add to claude_desktop_config.json and restart Claude.") {
			@Override
			String setup(String url, String token) {
				return claudeDesktop(url, token);
			}
		},
		CURSOR("Cursor", "Add to ~/.cursor/mcp.json, or the project’s .cursor/mcp.json.") {
			@Override
			String setup(String url, String token) {
				return json(url, token);
			}
		},
		VS_CODE("VS Code", "Add to .vscode/mcp.json, or the user’s mcp.json.") {
			@Override
			String setup(String url, String token) {
				// VS Code uses the root key "servers" rather than "mcpServers" and keeps the type
				// line.
				return jsonEntry("servers", "url", true, url, token);
			}
		},
		CODEX("Codex", "Add to ~/.codex/config.toml.") {
			@Override
			String setup(String url, String token) {
				// The TOML table name is written out literally rather than taken from SERVER_NAME.
				return String.join("\n",
						"[mcp_servers.knime]",
						"url = " + Json.write(url),
						"http_headers = { Authorization = " + Json.write("Bearer " + token) + " }");
			}
		},
		GEMINI_CLI("Gemini CLI", "Add to ~/.gemini/settings.json.") {
			@Override
			String setup(String url, String token) {
				// Gemini CLI reads the URL from httpUrl and gets no type line.
				return jsonEntry("mcpServers", "httpUrl", false, url, token);
			}
		},
		OTHER("Other client", "The usual mcpServers JSON; send the token as a Bearer header.") {
			@Override
			String setup(String url, String token) {
				return json(url, token);
			}
		};

		/**
		 * label and hint are the display texts paired with the snippet each constant produces.
		 */
		final String label;

		final String hint;

		Client(String label, String hint) {
			this.label = label;
			this.hint = hint;
		}

		/**
		 * Every constant supplies its own format; url and token pass through to the helpers
		 * unchanged.
		 */
		abstract String setup(String url, String token);
	}

	private ClientSetup() {
	}

	static String claudeCode(String url, String token) {
		// The token is placed inside double quotes in the header argument; the URL follows the
		// server name without quotes.
		return "claude mcp add --scope user --transport http " + SERVER_NAME + " " + url
				+ " --header \"Authorization: Bearer " + token + "\"";
	}

	/** The usual {@code mcpServers} entry with {@code type} http. */
	static String json(String url, String token) {
		return jsonEntry("mcpServers", "url", true, url, token);
	}

	private static String jsonEntry(String root, String urlKey, boolean withType, String url, String token) {
		// For example, jsonEntry("servers", "url", true, u, t) gives { "servers": { "knime": {
		// "type": "http", "url": "u", "headers": { "Authorization": "Bearer t" } } } }, laid out
		// with two-space indents and joined by newlines. The url line always ends with a comma
		// because headers always follows it.
		List<String> lines = new ArrayList<>();
		lines.add("{");
		lines.add("  " + Json.write(root) + ": {");
		lines.add("    " + Json.write(SERVER_NAME) + ": {");
		if (withType) {
			lines.add("      \"type\": \"http\",");
		}
		lines.add("      " + Json.write(urlKey) + ": " + Json.write(url) + ",");
		lines.add("      \"headers\": { \"Authorization\": " + Json.write("Bearer " + token) + " }");
		lines.add("    }");
		lines.add("  }");
		lines.add("}");
		return String.join("\n", lines);
	}

	/**
	 * Runs mcp-remote through npx; the header takes its value from the environment variable
	 * {@code AUTH_HEADER}.
	 */
	static String claudeDesktop(String url, String token) {
		// The bearer value goes into the env entry AUTH_HEADER, and the --header argument refers
		// to it as ${AUTH_HEADER}, so the token appears only in env.
		return String.join("\n",
				"{",
				"  \"mcpServers\": {",
				"    " + Json.write(SERVER_NAME) + ": {",
				"      \"command\": \"npx\",",
				"      \"args\": [\"-y\", \"mcp-remote\", " + Json.write(url)
						+ ", \"--header\", \"Authorization:${AUTH_HEADER}\"],",
				"      \"env\": { \"AUTH_HEADER\": " + Json.write("Bearer " + token) + " }",
				"    }",
				"  }",
				"}");
	}
}
