// Stand-in for the host engine: the landscape's herb columns (grass and flowers drawn in front),
// each of which can be fixed in place and shown or hidden.
package yo.lib.mp.gl.landscape;

import host.Trace;
import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.pixi.DisplayObject;

public class HerbRegistry {
    private final List<Entry> entries = new ArrayList<>();

    /** Adds a herb column under the name. */
    public Entry add(String name) {
        Entry e = new Entry(new Column(name));
        entries.add(e);
        return e;
    }

    public List<Entry> getEntries() { return entries; }

    public static class Entry {
        private final Column column;

        Entry(Column column) {
            this.column = column;
        }

        public Column getColumn() { return column; }
    }

    public static class Column extends DisplayObject {
        private boolean fixed;

        Column(String name) {
            setName(name);
        }

        public boolean isFixed() { return fixed; }

        public void setFixed(boolean value) { fixed = value; }

        @Override
        public void setVisible(boolean value) {
            if (value != isVisible()) Trace.line(getName(), value ? "shown" : "hidden");
            super.setVisible(value);
        }
    }
}
