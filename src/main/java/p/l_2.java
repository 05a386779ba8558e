/*
 * Abstract holder of integer settings plus a child-measuring helper, built on fields inherited
 * from j_2. The setters write overlapping groups of the int fields, so later calls overwrite
 * earlier ones, and n1 can then rederive R0 and S0 from P0 and Q0. o1, p1 and y1 walk the first K0
 * entries of the inherited J0 array. x1 and y1 pass each widget through the shared W0 spec and
 * copy its outputs back into the widget.
 */
package p;

import java.util.HashSet;

public abstract class l_2 extends j_2 {
    private int L0 = 0 ;

    private int M0 = 0 ;
    private int  N0 = 0 , O0 = 0 ;
    private int P0 = 0 ;
    private int Q0 = 0 ;
    private int R0 = 0 ;
    private int S0 = 0 ;
    private boolean T0 = false ;
    private int U0 = 0 ;
    private int V0 = 0 ;

    protected q.b_2.a_2 W0 = new q.b_2.a_2() ;
    q.b_2.b_3 X0 = null ;

    protected void A1(boolean value) {
        this.T0 = value ;
    }

    public void B1(int i , int j) {
        this.U0 = i ;
        this.V0 = j ;
    }

    /**
     * Sets six fields to the same value; R0, S0, T0, U0 and V0 keep theirs.
     */
    public void C1(int i) {
        N0 = i ; L0 = i ; O0 = i ;
        M0 = i ; P0 = i ; Q0 = i ;
    }

    public void D1(int i) {
        this.M0 = i ;
    }

    public void E1(int i) {
        Q0 = i ;
    }

    public void F1(int i) {
        N0 = i ;
        R0 = i ;
    }

    public void G1(int i) {
        O0 = i ;
        S0 = i ;
    }

    public void H1(int i) {
        P0 = i ;
        R0 = i ;
        S0 = i ;
    }

    public void I1(int i) {
        L0 = i ;
    }

    @Override
    public void a(f_2 container) {
        o1();
    }

    /**
     * Nothing changes when both P0 and Q0 are 0 or less. Otherwise R0 and S0 take P0 and Q0,
     * swapped when reversed is true. Example: P0 4 and Q0 8 give R0 4 and S0 8, or R0 8 and S0 4
     * when reversed.
     */
    public void n1(boolean reversed) {
        int i = P0 ;
        if(i <= 0 && Q0 <= 0) {
            return ;
        }
        if(reversed) {
            R0 = Q0 ;
            S0 = i ;
            return ;
        }
        R0 = i ;
        S0 = Q0 ;
    }

    public void o1() {
        for(int i = 0 ; i < K0; i++) {
            e_2 child = J0[i] ;
            if (child != null) {
                child.O0(true);
            }
        }
    }

    public boolean p1( HashSet hashSet ) {
        for(int i = 0 ; i < K0; i++) {
            if(hashSet.contains( J0[i] ))
                return true ;
        }
        return false ;
    }

    public  int q1() {
        return V0;
    }

    public  int r1() {
        return U0;
    }

    public  int s1() {
        return M0;
    }

    public  int t1() {
        return R0;
    }

    public  int u1() {
        return S0;
    }

    public  int v1() {
        return L0;
    }

    public abstract void w1(int i, int j, int k, int l);

    /**
     * The measurer comes lazily from K(), cast to f_2, and is cached in X0; the loop keeps asking
     * while C1 returns null and K() is non-null. W0 is one reused object, so its outputs e, f, h
     * and g are copied into the widget before the next measurement overwrites them.
     */
    protected void x1(e_2 widget, e_2.b_2 horizontalBehaviour, int horizontalDimension, e_2.b_2 verticalBehaviour, int verticalDimension) {
        while(X0 == null && K() != null) {
            X0 = ((f_2) K()).C1();
        }
        q.b_2.a_2 wdgSpec = W0 ;
        wdgSpec.a = horizontalBehaviour ;
        wdgSpec.b = verticalBehaviour ;
        wdgSpec.c = horizontalDimension ;
        wdgSpec.d = verticalDimension ;
        X0.b(widget, wdgSpec);
        widget.e1( W0.e );
        widget.F0( W0.f );
        widget.E0( W0.h );
        widget.u0( W0.g );

    }

    /**
     * Returns false without measuring when Z is null or its C1 gives no measurer. Null and h_2
     * children are skipped. So is any child whose two behaviours are both MATCH_CONSTRAINT while v
     * and w are not 1. For the others, a MATCH_CONSTRAINT side becomes WRAP_CONTENT and the child
     * is measured at its T() and x() values. Unlike x1, W0.h is not copied back.
     */
    protected boolean y1() {
        q.b_2.b_3 measurer  ;
        e_2 parentWidget = Z ;
        e_2.b_2 horizontalBehaviour , verticalBehaviour ;
        e_2.b_2 matchConstraint ;

        if(parentWidget != null) {
            measurer = ((f_2) parentWidget).C1() ;
        } else {
            measurer = null ;
        }

        if(measurer == null) {
            return false ;
        }

        for(int i = 0 ; i < K0 ; i++ ) {
            e_2 child = J0[i] ;
            if(child == null || (child instanceof h_2)) {
            }else {
                horizontalBehaviour = child.u(0) ;
                verticalBehaviour = child.u(1) ;
                matchConstraint = e_2.b_2.MATCH_CONSTRAINT ;
                if(horizontalBehaviour != matchConstraint || child.v == 1 ||
                        verticalBehaviour != matchConstraint || child.w == 1) {
                    if (horizontalBehaviour == matchConstraint)
                        horizontalBehaviour = e_2.b_2.WRAP_CONTENT;
                    if (verticalBehaviour == matchConstraint)
                        verticalBehaviour = e_2.b_2.WRAP_CONTENT;

                    q.b_2.a_2 wdgSpec = W0 ;
                    wdgSpec.a = horizontalBehaviour ;
                    wdgSpec.b = verticalBehaviour ;
                    wdgSpec.c = child.T() ;
                    W0.d = child.x();
                    measurer.b(child, W0);
                    child.e1(W0.e);
                    child.F0(W0.f);
                    child.u0(W0.g);
                }
            }
        }
        return true ;
    }

    public boolean z1() {
        return T0 ;
    }

}
