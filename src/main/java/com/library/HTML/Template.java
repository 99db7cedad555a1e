package com.library.HTML;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTML template in the HTML::Template style. Tags (case-insensitive, NAME= and quotes
 * optional): <TMPL_VAR NAME="x"> puts in the text of x; <TMPL_LOOP NAME="x">...</TMPL_LOOP>
 * repeats its body for each Map of the list x, whose keys are then visible inside (outer names
 * too); <TMPL_IF NAME="x">...<TMPL_ELSE>...</TMPL_IF> keeps the first part when x is set and not
 * empty, "0" or false. Names without a value give nothing.
 */
public class Template {

	private static final Pattern TAG = Pattern.compile(
			"<(/?)TMPL_(VAR|LOOP|IF|ELSE)\\b\\s*(?:NAME\\s*=\\s*)?[\"']?(\\w*)[\"']?\\s*/?>", Pattern.CASE_INSENSITIVE);

	private static class Node {
		final String kind;
		final String name;
		final List<Object> body = new ArrayList<>();
		List<Object> elseBody;

		Node(String kind, String name) {
			this.kind = kind;
			this.name = name;
		}
	}

	private final Node root = new Node("ROOT", null);
	private final Hashtable<String, Object> params = new Hashtable<>();

	/**
	 * args: option/value pairs; "filecontent" gives the template text. Throws
	 * IllegalStateException for unbalanced tags (IOException is part of the template-reading
	 * contract of the callers).
	 */
	public Template(Object[] args) throws IOException {
		String text = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("filecontent".equals(args[i])) text = (String) args[i + 1];
			else throw new IllegalArgumentException("Template: unknown option " + args[i]);
		}
		if (text == null) throw new IllegalArgumentException("Template: no filecontent");
		parse(text);
	}

	private void parse(String text) {
		Deque<Node> open = new ArrayDeque<>();
		open.push(root);
		Matcher m = TAG.matcher(text);
		int pos = 0;
		while (m.find()) {
			Node top = open.peek();
			List<Object> cur = top.elseBody != null ? top.elseBody : top.body;
			cur.add(text.substring(pos, m.start()));
			pos = m.end();
			String kind = m.group(2).toUpperCase();
			if (!m.group(1).isEmpty()) {
				if (!top.kind.equals(kind)) throw new IllegalStateException("Template: </TMPL_" + kind + "> closes " + top.kind);
				open.pop();
			} else if (kind.equals("ELSE")) {
				if (!top.kind.equals("IF") || top.elseBody != null) throw new IllegalStateException("Template: misplaced TMPL_ELSE");
				top.elseBody = new ArrayList<>();
			} else {
				Node n = new Node(kind, m.group(3));
				cur.add(n);
				if (!kind.equals("VAR")) open.push(n);
			}
		}
		if (open.size() != 1) throw new IllegalStateException("Template: unclosed TMPL_" + open.peek().kind);
		root.body.add(text.substring(pos));
	}

	/** value: a String (or any object, shown as text) for TMPL_VAR/TMPL_IF, a list of Maps for TMPL_LOOP. */
	public void setParam(String name, Object value) {
		if (value == null) params.remove(name);
		else params.put(name, value);
	}

	/** The filled template. */
	public String output() {
		StringBuilder out = new StringBuilder();
		Deque<Map<?, ?>> scopes = new ArrayDeque<>();
		scopes.push(params);
		render(root.body, scopes, out);
		return out.toString();
	}

	private static Object lookup(Deque<Map<?, ?>> scopes, String name) {
		for (Map<?, ?> scope : scopes) {
			Object v = scope.get(name);
			if (v != null) return v;
		}
		return null;
	}

	private static boolean isTrue(Object v) {
		if (v == null) return false;
		if (v instanceof Boolean) return (Boolean) v;
		if (v instanceof Collection) return !((Collection<?>) v).isEmpty();
		String s = v.toString();
		return !s.isEmpty() && !s.equals("0");
	}

	private static void render(List<Object> nodes, Deque<Map<?, ?>> scopes, StringBuilder out) {
		for (Object o : nodes) {
			if (o instanceof String) {
				out.append((String) o);
				continue;
			}
			Node n = (Node) o;
			Object v = lookup(scopes, n.name);
			if (n.kind.equals("VAR")) {
				if (v != null) out.append(v);
			} else if (n.kind.equals("IF")) {
				List<Object> part = isTrue(v) ? n.body : n.elseBody;
				if (part != null) render(part, scopes, out);
			} else if (v instanceof Collection) {
				for (Object row : (Collection<?>) v) {
					scopes.push((Map<?, ?>) row);
					render(n.body, scopes, out);
					scopes.pop();
				}
			}
		}
	}
}
