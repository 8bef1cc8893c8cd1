/*
 * Keeps an integer simplex-style dictionary that can grow and shrink. Row 0 holds the objective
 * and column 0 the constants. varpos maps each variable to a column when positive, or to the basic
 * row given by its negation otherwise. setObj and addCons first widen the table with ensureCols so
 * every variable named by the input has a slot, then rewrite the input into the current basis with
 * translate. deleteCol and deleteRow drop one variable and renumber the later ones, rebuilding
 * colvar and rowvar from varpos.
 */
package selreza.intdict;

import static java.lang.System.arraycopy;
import static java.math.BigInteger.ZERO;

import java.math.BigInteger;
import java.util.Arrays;

import selreza.util.Q;

public class MutableIntDict extends IntDict {
	/**
	 * Starts as a single zero cell, the objective row with only its constant column, before init
	 * runs.
	 */
	public MutableIntDict() {
		super();
		ROWS = 1;
		COLS = 1;
		tab = new BigInteger[][] { { ZERO } };
		init();
	}

	@Override
	public MutableIntDict clone() {
		MutableIntDict res = new MutableIntDict();
		res.lastcoef = this.lastcoef;
		res.ROWS = this.ROWS;
		res.COLS = this.COLS;
		res.rowvar = this.rowvar.clone();
		res.colvar = this.colvar.clone();
		res.varpos = this.varpos.clone();
		res.scale = this.scale;
		// Cloning only the outer array would share rows, so each row is cloned too; BigInteger
		// entries are immutable and can be shared.
		res.tab = this.tab.clone();
		for (int i = 0; i < tab.length; i++) {
			res.tab[i] = res.tab[i].clone();
		}
		return res;
	}

	/**
	 * Widens the table to the given number of columns; the new columns get new variables
	 */
	void ensureCols(int nCOLS) {
		if (nCOLS <= COLS) {
			return;
		}
		BigInteger[][] ntab = new BigInteger[ROWS][nCOLS];
		for (BigInteger[] row : ntab) {
			Arrays.fill(row, ZERO);
		}
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				ntab[row][col] = tab[row][col];
			}
		}
		tab = ntab;
		// Each variable has one slot outside row 0 and column 0, so varpos needs ROWS-1 plus
		// nCOLS-1 entries plus the unused index 0.
		int[] nvarpos = new int[ROWS + nCOLS - 1];
		int[] ncolvar = new int[nCOLS];
		arraycopy(varpos, 0, nvarpos, 0, varpos.length);
		arraycopy(colvar, 0, ncolvar, 0, colvar.length);
		// Example: with ROWS=1, COLS=1 and nCOLS=4, variables 1, 2 and 3 go to columns 1, 2 and 3;
		// with ROWS=3, the first new index is 3 and it lands in column 1.
		for (int i = varpos.length; i < nvarpos.length; i++) {
			nvarpos[i] = i - ROWS + 1;
			ncolvar[i - ROWS + 1] = i;
		}
		varpos = nvarpos;
		// scale is reset to one for every variable whenever the variable count changes.
		Arrays.fill(scale = new Q[varpos.length], Q.ONE);
		colvar = ncolvar;
		COLS = nCOLS;
	}

	public void setObj(BigInteger[] cons) {
		// When cons is no longer than varpos, this asks for the current width and adds nothing; a
		// longer cons gets columns for its extra variables.
		ensureCols(Math.max(varpos.length, cons.length) - ROWS + 1);
		tab[0] = translate(cons);
	}

	public void setObj(int[] _cons) {
		BigInteger[] cons = Shared.toBigInteger(_cons);
		setObj(cons);
	}

	/**
	 * Translates a row of coefficients over the original variables to the current table,
	 * expressed in the non-basic variables
	 */
	BigInteger[] translate(BigInteger[] cons) {
		BigInteger[] res = new BigInteger[COLS];
		Arrays.fill(res, ZERO);
		// A nonbasic variable adds cons times lastcoef to its own column; a basic one adds cons
		// times every entry of its row, substituting that row for the variable.
		res[0] = cons[0].multiply(lastcoef);
		for (int var = 1; var < cons.length; var++) {
			if (cons[var].equals(ZERO)) {
				continue;
			}
			if (varpos[var] <= 0) {
				for (int col = 0; col < COLS; col++) {
					res[col] = res[col].add(cons[var].multiply(tab[-varpos[var]][col]));
				}
			} else {
				res[varpos[var]] = res[varpos[var]].add(cons[var].multiply(lastcoef));
			}
		}
		return res;
	}

	public void addCons(int[] cons) {
		addCons(Shared.toBigInteger(cons));
	}

	public void addCons(BigInteger[] cons) {
		ensureCols(Math.max(varpos.length, cons.length) - ROWS + 1);
		BigInteger[][] ntab = new BigInteger[ROWS + 1][COLS];
		for (int row = 0; row < ROWS; row++) {
			ntab[row] = tab[row];
		}
		int[] nvarpos = new int[varpos.length + 1];
		arraycopy(varpos, 0, nvarpos, 0, varpos.length);
		// The new variable takes the next index and is basic in the new last row.
		nvarpos[nvarpos.length - 1] = -ROWS;
		varpos = nvarpos;
		Arrays.fill(scale = new Q[varpos.length], Q.ONE);
		int[] nrowvar = new int[ROWS + 1];
		arraycopy(rowvar, 0, nrowvar, 0, ROWS);
		nrowvar[ROWS] = varpos.length - 1;
		rowvar = nrowvar;
		// translate runs after varpos grows, but cons never names the new index, because
		// ensureCols already made varpos at least as long as cons.
		ntab[ROWS] = translate(cons);
		ROWS++;
		tab = ntab;
	}

	public int deleteCol(int excol) {
		// Column 0 holds the constants and must stay.
		assert excol > 0;
		int oldvar = colvar[excol];
		BigInteger[][] newtab = new BigInteger[ROWS][COLS - 1];
		for (int row = 0; row < ROWS; row++) {
			arraycopy(tab[row], 0, newtab[row], 0, excol);
			arraycopy(tab[row], excol + 1, newtab[row], excol, COLS - 1 - excol);
		}
		COLS--;
		tab = newtab;
		int[] newvarpos = new int[varpos.length - 1];
		// Dropping oldvar's slot shifts every later variable index down by one.
		arraycopy(varpos, 0, newvarpos, 0, oldvar);
		arraycopy(varpos, oldvar + 1, newvarpos, oldvar, newvarpos.length - oldvar);
		varpos = newvarpos;
		colvar = new int[COLS];
		// colvar is rebuilt and rowvar overwritten in place from varpos, so both follow the
		// shifted indices; columns right of excol move left by one.
		for (int var = 1; var < varpos.length; var++) {
			if (varpos[var] > excol) {
				varpos[var]--;
			}
			if (varpos[var] > 0) {
				colvar[varpos[var]] = var;
			} else {
				rowvar[-varpos[var]] = var;
			}
		}
		// Returns the removed variable's index from before the renumbering.
		return oldvar;
	}

	public int deleteRow(int exrow) {
		assert exrow > 0;
		int oldvar = rowvar[exrow];
		BigInteger[][] newtab = new BigInteger[ROWS - 1][COLS];
		arraycopy(tab, 0, newtab, 0, exrow);
		arraycopy(tab, exrow + 1, newtab, exrow, ROWS - 1 - exrow);
		ROWS--;
		tab = newtab;
		int[] newvarpos = new int[varpos.length - 1];
		arraycopy(varpos, 0, newvarpos, 0, oldvar);
		arraycopy(varpos, oldvar + 1, newvarpos, oldvar, newvarpos.length - oldvar);
		varpos = newvarpos;
		rowvar = new int[ROWS];
		for (int var = 1; var < varpos.length; var++) {
			// Rows below exrow have more negative varpos values; incrementing moves each up one
			// row, so with exrow 2 the value -4 becomes -3.
			if (varpos[var] < -exrow) {
				varpos[var]++;
			}
			if (varpos[var] > 0) {
				colvar[varpos[var]] = var;
			} else {
				rowvar[-varpos[var]] = var;
			}
		}
		return oldvar;
	}

}
