/*
 * Holds a linear-programming dictionary as an integer tableau with one shared denominator,
 * lastcoef, and pivots it without fractions. Row 0 is the objective and column 0 holds the
 * constants; each other row belongs to a basic variable and each other column to a nonbasic one.
 * rowvar, colvar and varpos record which variable sits where, and pivot keeps them in sync. The
 * constructors fill tab and then call init, which numbers the variables. pivot spreads the row
 * updates over worker threads that claim rows from a shared counter. getSolution and
 * getDualSolution turn entries back into Q values by dividing by lastcoef and applying scale.
 */
package selreza.intdict;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import selreza.util.Q;

public class IntDict {
	/**
	 * Each entry of tab stands for entry/lastcoef. It starts at one, and pivot replaces it with
	 * the negated pivot entry.
	 */
	protected BigInteger lastcoef = BigInteger.ONE;
	protected int ROWS;
	protected int COLS;
	/**
	 * rowvar[r] and colvar[c] give the variable id held by row r and by column c. Slot 0 of both
	 * stays 0, the id used for the objective.
	 */
	protected int[] rowvar;
	protected int[] colvar;
	/** If positive, then the variable is a column, and it is in column varpos[]
	 * If negative, then the variable is a row, and it is in row -varpos[]
	 */
	protected int[] varpos;
	
	protected BigInteger[][] tab;
	/**
	 * A factor for each variable id, multiplied in by getSolution. It is all ones unless the Q
	 * constructor stored row factors.
	 */
	protected Q[] scale;


	/**
	 * Used by clone, which sets every field itself.
	 */
	IntDict() {}
	/**
	 * Each row is copied, so later pivots do not write into the caller's array.
	 */
	public IntDict(BigInteger[][] _tab) {
		ROWS = _tab.length;
		COLS = _tab[0].length;
		tab = _tab.clone();
		for (int row = 0; row < ROWS; row++) {
			tab[row] = tab[row].clone();
		}
		init();
	}
	
	
	public IntDict(Q[][] _tab) {
		ROWS = _tab.length;
		COLS = _tab[0].length;
		
		scale = new Q[ROWS + COLS - 1];
		Arrays.fill(scale, Q.ONE);
		
		tab = new BigInteger[ROWS][COLS];
		for (int row = 0; row < ROWS; row++) {
			Q gcd = Q.ONE;
			for (int col = 0; col < COLS; col++) {
				gcd = gcd.gcd(_tab[row][col]);
			}
			for (int col = 0; col < COLS; col++) {
				tab[row][col] = _tab[row][col].div(gcd).num;
			}
			// Each row is divided by its gcd and the factor is stored under the row's variable id;
			// getSolution multiplies it back in. With COLS=3, row 2 uses scale[4] and row 0 uses
			// scale[0].
			scale[(row == 0 ? 0 : COLS-1+row)] = gcd;
		}
		init();
	}

	public IntDict(int[][] _tab) {
		ROWS = _tab.length;
		COLS = _tab[0].length;
		tab = new BigInteger[ROWS][COLS];
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				tab[row][col] = new BigInteger(Integer.toString(_tab[row][col]));
			}
		}
		init();
	}
	
	@Override
	public IntDict clone() {
		IntDict res = new IntDict();
		res.lastcoef = lastcoef;
		res.ROWS = ROWS;
		res.COLS = COLS;
		res.rowvar = rowvar.clone();
		res.colvar = colvar.clone();
		res.varpos = varpos.clone();
		res.scale = scale;
		// tab.clone copies only the outer array, so each row is cloned as well; otherwise pivots
		// on the copy would change this tableau.
		res.tab = tab.clone();
		for (int i = 0; i < tab.length; i++) {
			res.tab[i] = res.tab[i].clone();
		}
		return res;
	}
	
	protected void init() {
		// Preparing variable references
		colvar = new int[COLS];
		rowvar = new int[ROWS];
		varpos = new int[COLS+ROWS-1];
		for (int row = 1; row < ROWS; row++) {
			rowvar[row] = row + COLS - 1;
			varpos[rowvar[row]] = -row;
		}
		for (int col = 1; col < COLS; col++) {
			colvar[col] = col;
			varpos[colvar[col]] = col;
		}
		
		// The Q constructor has already filled scale; the other constructors get all ones.
		if( scale == null ) {
			scale = new Q[ROWS + COLS - 1];
			Arrays.fill(scale, Q.ONE);
		}
	}
	
	/**
	 * Reduces val/lastcoef to lowest terms with a positive denominator. For lastcoef=-6 and val=4:
	 * gcd=2, num=2, den=-3, and the signs flip to give "-2/3".
	 */
	protected String coefToString(BigInteger val) {
		BigInteger gcd = lastcoef.gcd(val);
		BigInteger num = val.divide(gcd);
		BigInteger den = lastcoef.divide(gcd);
		if( den.signum() < 0 ) {
			num = num.negate();
			den = den.negate();
		}
		if( den.equals(BigInteger.ONE) ) {
			return num.toString();
		} else {
			return num + "/" + den;
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Pivoting
	//////////////////////////////////////////////////////////////////////////
	
	/** Number of threads to use for pivoting.  Default is number of available CPUs */
	static final int THREADS = Runtime.getRuntime().availableProcessors();
	
	/**
	 * The next row index to hand out. pivot resets it to 0 before starting the workers.
	 */
	int nextrow;
	
	/**
	 * Each worker takes rows from nextRow until it passes ROWS, so each row is updated by exactly
	 * one thread. Workers only read the pivot row equ, which none of them writes.
	 */
	class PivotThread extends Thread {
		int var;
		int equ;
		BigInteger pivcoef;
		PivotThread(int var, int equ, BigInteger pivcoef) {
			this.var = var;
			this.equ = equ;
			this.pivcoef = pivcoef;
		}

		@Override
		public void run() {
			for (int row = nextRow(); row < ROWS; row = nextRow()) {
				if( row != equ ) {
					// Zeroing the pivot column first makes the new entry there come only from the
					// pivot row, which turns that column into the exiting variable's column.
					BigInteger coef = tab[row][var];
					tab[row][var] = BigInteger.ZERO;
					for(int col = 0; col < COLS; col++) {
						// Fraction-free step: new = (old*pivcoef - pivotRow*coef)/lastcoef,
						// negated when pivcoef is negative so that the entry matches the new
						// denominator -pivcoef.
						tab[row][col] = tab[row][col]
						                    .multiply(pivcoef)
						                    .subtract(tab[equ][col].multiply(coef))
						                    .divide(lastcoef);
						if( pivcoef.signum() < 0 ) tab[row][col] = tab[row][col].negate(); 
					}
				}
			}
		}
	}
	
	synchronized int nextRow() { return nextrow++; }
	
	/**
	 * Counts pivots; each pivot prints the count followed by a carriage return as a progress
	 * display.
	 */
	int count;
	/**
	 * enter must be a nonbasic (column) variable id and exit a basic (row) variable id; id 0, the
	 * objective, is excluded by the assertions.
	 */
	public void pivot(int enter, int exit) {
		System.out.print((count++)+"\r");
		assert enter > 0 && exit > 0 : "Pivot index must be strictly positive";
		assert varpos[enter] > 0 : "Cannot enter a basic variable";
		assert varpos[exit] < 0 : "Cannot exit a non-basic variable";
		int var = varpos[enter];
		int equ = -varpos[exit];
		BigInteger pivcoef = tab[equ][var]; 
		// Normalizes the pivot row so that pivcoef ends up nonpositive. For a pivot entry of 3
		// with lastcoef 1, the row is negated, the pivot entry becomes 1 and pivcoef becomes -3,
		// so lastcoef is 3 afterwards.
		if( pivcoef.signum() >= 0 ) {
			for(int col = 0; col < COLS; col++) {
				tab[equ][col] = tab[equ][col].negate();
			}
			tab[equ][var] = lastcoef;
			pivcoef = pivcoef.negate();
		} else {
			tab[equ][var] = lastcoef.negate();
		}
		
		nextrow = 0;
		List<Thread> tlist = new ArrayList<Thread>();
		for (int i = 0; i < THREADS; i++) {
			tlist.add(new PivotThread(var, equ, pivcoef));
		}
		for (Thread t : tlist) { t.start(); }
		// Every worker must finish before lastcoef changes, because they all divide by its old
		// value.
		for (Thread t : tlist) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
		
		lastcoef = pivcoef.negate();
		// The entering and exiting variables swap places in all three index maps.
		rowvar[equ] = enter;
		colvar[var] = exit;
		varpos[exit] = var;
		varpos[enter] = -equ;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	// Info
	//////////////////////////////////////////////////////////////////////////
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (BigInteger[] row : tab) {
			sb.append(Arrays.toString(row)).append('\n');
		}
		sb.append("ROWS = ").append(ROWS);
		sb.append("\nCOLS = ").append(COLS);
		sb.append("\nlastcoef = ").append(lastcoef);
		sb.append("\ncolvar = ").append(Arrays.toString(colvar));
		sb.append("\nrowvar = ").append(Arrays.toString(rowvar));
		sb.append("\nvarpos = ").append(Arrays.toString(varpos));
		sb.append("\nscale = ").append(Arrays.toString(scale));
		return sb.toString();
	}

	/**
	 * Returns the id of the basic variable whose row constant is smallest, scanning from row 1
	 * with ties kept at the earlier row; the sign of that constant is not checked.
	 */
	public int mostInfeasible() {
		int max = 1;
		for( int row = 2; row < ROWS; row++) {
			if( tab[row][0].compareTo(tab[max][0]) < 0 )
				max = row;
		}
		return rowvar[max];
	}

	public boolean quickFix() {
		for( int row = 1; row < ROWS; row++) {
			// A row with a negative constant is pivoted on its first column with a positive
			// coefficient. Rows are scanned once in order, and the method returns false as soon as
			// such a row has no positive coefficient.
			if( tab[row][0].signum() == -1 ) {
				int col = 1;
				for (; col < COLS; col++) {
					if( tab[row][col].signum() == 1 ) {
						pivot(colvar[col], rowvar[row]);
						break;
					}					
				}
				// no positive coefficient to pivot on
				if( col >= COLS ) return false;
			}
		}
		return true;
	}

	//////////////////////////////////////////////////////////////////////////
	// Solution
	//////////////////////////////////////////////////////////////////////////
	public boolean pivotToSolution(Q[] _sol, boolean verbose) {
		// Starts from proposed values for the nonbasic variables (indexed by variable id) and
		// moves each nonbasic variable in turn until it either enters the basis or reaches zero.
		// The caller's array is cloned and not modified.
		if (verbose) {
			System.out.println(this);
			System.out.println("proposed = " + Arrays.toString(_sol));
		}
		Q[] sol = _sol.clone();
		// Each basic value is the row constant plus the sum of coefficient times nonbasic value,
		// all over lastcoef.
		for( int row = 1; row < ROWS; row++) {
			sol[rowvar[row]] = new Q(tab[row][0], lastcoef);
			for( int col = 1; col < COLS; col++) {
				sol[rowvar[row]] = sol[rowvar[row]].add(new Q(tab[row][col],lastcoef).mul(sol[colvar[col]]));
			}
		}
		// check for negative
		for( int i = 1; i < sol.length; i++) {
			// Index 0 is the objective, so it is exempt from the nonnegativity check.
			if ( sol[i].compareTo(Q.ZERO) < 0 ) {
				if( verbose ) System.out.println("proposed solution is infeasible"); 
				return false;
			}
		}
		
		for( int col = 1; col < COLS; col++) {
			// A positive objective coefficient means that raising this variable improves the
			// objective, so it is raised until the first basic variable drops to zero.
			if( tab[0][col].signum() > 0 ) {
				Q inc = null;
				int exit = -1;
				for( int row = 1; row < ROWS; row++) {
					if( tab[row][col].signum() < 0 ) {
						// Ratio test: a row with coefficient -2 (lastcoef 1) and basic value 6
						// reaches zero after an increase of 3.
						Q ratio = sol[rowvar[row]].div(new Q(tab[row][col].negate(),lastcoef));
						if( inc == null || ratio.compareTo(inc) < 0 ) {
							inc = ratio;
							exit = row;
						}
					}
				}
				if( inc == null) {
					if( verbose ) System.out.println("LP is unbounded");
					return false;
				}
				// Applies the step to the entering variable and to every basic value before
				// pivoting, so sol stays consistent with the new basis.
				sol[colvar[col]] = sol[colvar[col]].add(inc);
				for( int row = 1; row < ROWS; row++) {
					sol[rowvar[row]] = sol[rowvar[row]].add(inc.mul(new Q(tab[row][col],lastcoef)));
				}
				pivot(colvar[col], rowvar[exit]);
			} else {
				// Otherwise the variable is lowered toward zero. A row with a positive coefficient
				// limits the decrease to basic value/coefficient, and the tightest such row exits.
				Q dec = sol[colvar[col]];
				int exit = -1;
				for( int row = 1; row < ROWS; row++) {
					if( tab[row][col].signum() > 0 ) {
						Q ratio = sol[rowvar[row]].div(new Q(tab[row][col],lastcoef));
						if( ratio.compareTo(dec) < 0 ) {
							dec = ratio;
							exit = row;
						}
					}
				}
				sol[colvar[col]] = sol[colvar[col]].sub(dec);
				for( int row = 1; row < ROWS; row++) {
					sol[rowvar[row]] = sol[rowvar[row]].sub(dec.mul(new Q(tab[row][col],lastcoef)));
				}
				// When no row binds, the variable simply reaches zero and stays nonbasic.
				if( exit != -1 ) {
					pivot(colvar[col], rowvar[exit]);
				}
			}
		}
		
		return true;
	}

	/**
	 * Nonbasic variables are zero, and each basic variable is its row constant times its
	 * scale. Index 0 receives the objective value.
	 */
	public Q[] getSolution() {
		Q[] sol = new Q[ROWS+COLS-1];
		Arrays.fill(sol, Q.ZERO);
		for( int row = 0; row < ROWS; row++) {
			sol[rowvar[row]] = new Q(tab[row][0], lastcoef).mul(scale[rowvar[row]]);
		}
		return sol;
	}

	public Q[] getDualSolution() {
		Q[] sol = new Q[ROWS+COLS-1];
		Arrays.fill(sol, Q.ZERO);
		for( int col = 0; col < COLS; col++) {
			// Dual values are the negated objective row entries, times the objective's factor and
			// over the column variable's own; index 0 is the negated objective value.
			sol[colvar[col]] = new Q(tab[0][col], lastcoef).mul(scale[0]).div(col == 0 ? Q.ONE : scale[colvar[col]]).neg();
		}
		return sol;
	}
	
}
