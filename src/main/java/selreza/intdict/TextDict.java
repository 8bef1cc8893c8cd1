/*
 * Keeps a linear program typed as text in step with an integer simplex dictionary, mapping each
 * variable name to an index, with index 0 reserved for the constant term. Expressions are parsed
 * into int arrays indexed by those numbers and handed to MutableIntDict as constraints or
 * objectives. Its varpos, rowvar and colvar tables are mapped back to names for printing. Parsing
 * registers names as a side effect, so id2idx and idx2id must grow together, with idx2id.get(i)
 * naming index i.
 */
package selreza.intdict;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import selreza.util.Q;

public class TextDict { 

	public TextDict() {
		// Index 0 is the constant term, so real variables start at 1 and idx2id positions match
		// id2idx values.
		idx2id.add("const");
	}

	MutableIntDict dict = new MutableIntDict();

	Map<String,Integer> id2idx = new HashMap<String,Integer>();
	List<String> idx2id = new ArrayList<String>();

	boolean max;
	boolean obj;

	public TextDict clone() {
		TextDict res = new TextDict();
		res.dict = dict.clone();
		res.id2idx.putAll(id2idx);
		// The constructor already added "const", and clearing avoids a duplicate that would shift
		// every name by one.
		res.idx2id.clear();
		res.idx2id.addAll(idx2id);
		res.max = max;
		res.obj = obj;
		return res;
	}

	void dump() {
		System.out.println(dict);
		System.out.println(Arrays.toString(idx2id.toArray(new String[idx2id.size()])));
		for (Map.Entry<String,Integer> e : id2idx.entrySet()) {
			System.out.print(e.getKey() + " -> " + e.getValue() + ", ");
		}
		System.out.println();
	}

	/**
	 * Picks the smallest unused name x1, x2, ... and appends it at the next free index; with x1
	 * and x2 taken it registers x3.
	 */
	String newSlackVar() {
		int nextslack = 1;
		String varname = "x" + nextslack;
		while (id2idx.containsKey(varname)) {
			nextslack++;
			varname = "x" + nextslack;
		}
		id2idx.put(varname,id2idx.size()+1);
		idx2id.add(varname);
		return varname;
	}

	boolean addCons(String constr) {
		// Only single-character relations pass here. "a<=b" splits into three parts and a missing
		// side leaves fewer than two or a blank one, so both return false.
		String[] parts = constr.split("[<>=]");
		if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) return false;

		if (constr.indexOf('<') != -1) {
			// For '<' the row is right side minus left side, so "x+y<4" becomes 4 - x - y, and '>'
			// below uses left minus right to get the same orientation.
			int[] cons = Shared.subtract(parseExp(parts[1]),parseExp(parts[0]));
			dict.addCons(cons);
			newSlackVar();
		} else if (constr.indexOf('>') != -1) {
			int[] cons = Shared.subtract(parseExp(parts[0]),parseExp(parts[1]));
			dict.addCons(cons);
			newSlackVar();
		} else {
			int[] cons = Shared.subtract(parseExp(parts[0]),parseExp(parts[1]));
			dict.addCons(cons);

			// Equality: pivot out a non-basic variable of the constraint and drop its column
			for (String id : ("+"+constr).split("[-+\\*\\s=<>]+[0-9]*")) {
				if (id.length() > 0) {
					int idx = id2idx.get(id);
					int varpos = dict.varpos[idx];
					// Only a column variable with a nonzero coefficient in the new last row can be
					// swapped with that row's variable; its column is then removed, so the
					// equality eliminates it.
					if (varpos >= 0) {
						if (dict.tab[dict.ROWS-1][varpos].signum() != 0) {
							dict.pivot(id2idx.get(id), dict.rowvar[dict.ROWS-1]);
							dict.deleteCol(varpos);
							return true;
						}
					}
				}
			}

			// No column variable could take the row, so a nonzero constant means the equation
			// cannot hold and a zero one means it is redundant; in both cases the row is dropped.
			if (dict.tab[dict.ROWS-1][0].signum() != 0)
				System.out.println(
					"System would be overdetermined without a solution; ignoring constraint \""+ constr + "\"");
			else
				System.out.println(
					"Constraint is implied by the other contraints; ignoring constraint \""+ constr + "\"");
			dict.deleteRow(dict.ROWS-1);
		}
		return true;
	}

	private int getIdx(String name) {
		if (!id2idx.containsKey(name)) {
			id2idx.put(name, id2idx.size() + 1);
			idx2id.add(name);
		}
		return id2idx.get(name);
	}

	/**
	 * A bare number is held in mul with read set, so it either multiplies the next variable or is
	 * added to the constant at a sign or at the end. For example, "2x - 5" gives x coefficient 2
	 * and constant -5, and "3 x" gives 3x.
	 */
	int[] parseExp(String exp) {
		int[] res = new int[1];
		int mul = 1;
		boolean read = false;
		for (String token : Shared.iter(exp, "+- ", true)) {
			if (token.equals("-") || token.equals("+")) {
				if (read) {
					res[0]+= mul;
					read = false;
					mul = 1;
				}
				if (token.equals("-"))
					mul = -mul;
			} else if (token.equals(" ")) {
				continue;
			} else {
				int[] term = parseTerm(token);
				if (term[0]==0) {
					res = Shared.addMul(res, term, mul);
					read = false;
					mul = 1;
				} else {
					mul = term[0]*mul;
					read = true;
				}
			}
		}
		if (read) {
			res[0]+= mul;
		}
		return res;
	}

	/**
	 * Leading digits are the coefficient, or 1 if there are none, and the rest is the name; a
	 * purely numeric term lands in slot 0. The array is sized after getIdx, so a new name fits.
	 */
	int[] parseTerm(String term) {
		char[] c = term.toCharArray();
		int idx = 0;
		while (idx < c.length && '0' <= c[idx] && c[idx] <= '9') { idx++; }
		int var = 0;
		if (idx < c.length) {
			String id = term.substring(idx);
			var = getIdx(id);
		}
		int[] ret = new int[id2idx.size()+1];
		if (idx == 0) {
			ret[var] = 1;
		} else {
			ret[var] = Integer.parseInt(term.substring(0, idx)); 
		}
		return ret;
	}

	/**
	 * Entries share the denominator dict.lastcoef, so each is shown over it, and a magnitude equal
	 * to it (value 1) prints no coefficient.
	 */
	String rowToString(BigInteger[] row) {
		StringBuilder sb = new StringBuilder();
		sb.append(new Q(row[0], dict.lastcoef));
		for (int col = 1; col<row.length;col++) {
			if (!row[col].equals(BigInteger.ZERO)) {
				if (row[col].signum() > 0) {
					if (sb.length() > 0) {
						sb.append(" + ");
					}
				} else if (sb.length() > 0) {
					sb.append(" - ");
				} else {
					sb.append("-");
				}
				BigInteger val = row[col].abs();
				if (!val.equals(dict.lastcoef)) {
					sb.append(new Q(val, dict.lastcoef)).append(" ");
				}
				sb.append(idx2id.get(dict.colvar[col]));
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (obj) {
			// Minimisation is stored negated, so the row is negated back for display.
			if (max)
				sb.append("Max ").append(rowToString(dict.tab[0])).append('\n');
			else
				sb.append("Min ").append(rowToString(Shared.negate(dict.tab[0]))).append('\n');
			if (dict.ROWS > 1) {
				sb.append("s.t.\n");
			}
		}
		for (int row = 1; row < dict.ROWS; row++) {
			sb.append(idx2id.get(dict.rowvar[row])).append(" = ").append(rowToString(dict.tab[row])).append('\n');
		}

		return sb.toString();
	}

	boolean deleteVar(String id) {
		if (!id2idx.containsKey(id)) return false;
		int idx = id2idx.get(id);
		// positive varpos is a column, otherwise its negation is a row
		if (dict.varpos[idx] > 0) {
			dict.deleteCol(dict.varpos[idx]);
		} else {
			dict.deleteRow(-dict.varpos[idx]);
		}
		// Indices above the removed one shift down by one to match idx2id positions after
		// remove(int).
		id2idx.remove(id);
		idx2id.remove(idx);
		for (Map.Entry<String,Integer> e : id2idx.entrySet()) {
			if (e.getValue() > idx) {
				e.setValue(e.getValue()-1);
			}
		}
		return true;
	}

	boolean pivot(String id1, String id2) {
		if (!id2idx.containsKey(id1)) {
			System.out.println("Unknown variable "+id1);
			return false;
		}
		if (!id2idx.containsKey(id2)) {
			System.out.println("Unknown variable "+id2);
			return false;
		}

		int var1 = getIdx(id1);
		int var2 = getIdx(id2);
		// A pivot needs varpos of opposite signs, one column and one row variable, and the
		// positive one is passed first.
		if (dict.varpos[var1]*dict.varpos[var2] >= 0) {
			System.out.println("Cannot pivot those");
			return false;
		}
		if (dict.varpos[var1] > 0) {
			dict.pivot(var1, var2);
		} else {
			dict.pivot(var2, var1);
		}

		return true;
	}

	boolean rename(String oldid, String newid) {
		if (!id2idx.containsKey(oldid)) {
			System.out.println(oldid+" is unknown");
			return false;
		}
		if (id2idx.containsKey(newid)) {
			System.out.println(newid+" already exists");
			return false;
		}
		// The index is kept, so the dictionary is untouched and only both name maps change.
		id2idx.put(newid, id2idx.get(oldid));
		id2idx.remove(oldid);
		idx2id.set(id2idx.get(newid), newid);
		return true;
	}

	public boolean addMax(String line) {
		if (Shared.isConstraint(line)) return false;

		obj = true;
		max = true;
		int[] exp = parseExp(line);
		dict.setObj(exp);
		return true;
	}

	public boolean addMin(String line) {
		if (Shared.isConstraint(line)) return false;
		obj = true;
		max = false;
		int[] exp = parseExp(line);
		// Minimising f is stored as maximising -f.
		dict.setObj(Shared.negate(exp));
		return true;
	}
}
