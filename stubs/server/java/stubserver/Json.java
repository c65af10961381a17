// Part of the stand-in for the app's backend and chat server: a small JSON reader and writer
// (objects become LinkedHashMap, arrays ArrayList), so the server needs nothing beyond the JDK.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Json {

	private final String s;
	private int pos;

	private Json(String s) {
		this.s = s;
	}

	/** Parses JSON text into Map / List / String / Long / Double / Boolean / null. */
	public static Object parse(String text) {
		Json p = new Json(text);
		p.skip();
		Object value = p.value();
		p.skip();
		if (p.pos != p.s.length())
			throw p.error("trailing text");
		return value;
	}

	/** Builds an ordered object from key, value, key, value, ... */
	public static Map<String, Object> obj(Object... keyValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			map.put((String) keyValues[i], keyValues[i + 1]);
		return map;
	}

	public static List<Object> list(Object... items) {
		List<Object> list = new ArrayList<Object>();
		for (Object item : items)
			list.add(item);
		return list;
	}

	public static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof String) {
			quote((String) value, sb);
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value.toString());
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?, ?> e = (Map.Entry<?, ?>) it.next();
				quote(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
				if (it.hasNext())
					sb.append(',');
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			List<?> list = (List<?>) value;
			for (int i = 0; i < list.size(); i++) {
				if (i > 0)
					sb.append(',');
				write(list.get(i), sb);
			}
			sb.append(']');
		} else {
			quote(value.toString(), sb);
		}
	}

	private static void quote(String str, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	private Object value() {
		if (pos >= s.length())
			throw error("unexpected end");
		char c = s.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			skip();
			if (peek('}'))
				return map;
			do {
				skip();
				String key = string();
				skip();
				expect(':');
				skip();
				map.put(key, value());
				skip();
			} while (peek(','));
			expect('}');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos++;
			skip();
			if (peek(']'))
				return list;
			do {
				skip();
				list.add(value());
				skip();
			} while (peek(','));
			expect(']');
			return list;
		}
		if (c == '"')
			return string();
		if (s.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		// The scan takes any run of sign, digit, dot and exponent characters, so input such as +1
		// or 01 parses here, although the JSON grammar forbids a leading plus sign and leading
		// zeros.
		while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
			pos++;
		String num = s.substring(start, pos);
		if (num.isEmpty())
			throw error("unexpected character");
		if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0)
			return Long.valueOf(num);
		return Double.valueOf(num);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= s.length())
				throw error("unterminated string");
			char c = s.charAt(pos++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = s.charAt(pos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			// Any other escaped character is kept as itself, so \x gives x, whereas JSON allows
			// only the escapes listed above plus \" \\ and \/.
			default: sb.append(e);
			}
		}
	}

	private boolean peek(char c) {
		if (pos < s.length() && s.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c))
			throw error("expected '" + c + "'");
	}

	private void skip() {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
			pos++;
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + pos);
	}
}
