/*
 * Abstract widget that keeps its children in the J0 list. c appends a widget, removes it from the
 * list of its current K() holder, then records this as its holder through W0. n1 removes one
 * occurrence and calls q0 on the widget.
 */
package p;

import java.util.ArrayList;

public abstract class m_2 extends e_2 {
    public ArrayList J0 = new ArrayList();

    public void c(e_2 widget) {
        J0.add(widget);
        if (widget.K() != null) {
            ((m_2) widget.K()).n1(widget);
        }
        widget.W0(this);
    }

    public ArrayList l1() {
        return J0;
    }

    public abstract void m1();


    public void n1(e_2 widget) {
        J0.remove(widget);
        widget.q0();
    }

    public void o1() {
        J0.clear();
    }

    @Override
    public void q0() {
        J0.clear();
        super.q0();
    }

    /**
     * Each child gets the same solver after this widget has handled it.
     */
    @Override
    public void t0(m.c_2 solver) {
        super.t0(solver);
        int size = this.J0.size();
        for (int i = 0; i < size; i++) {
            ((e_2) this.J0.get(i)).t0(solver);
        }
    }
}
