import javax.microedition.rms.RecordStore;

import TW2006.renderer.SceneRenderer;

/**
 * The courses, with the par and length of each hole read from the course
 * files of the built-in course and of the downloaded ones (recorded by
 * CourseStorage in the record store "TWCourses").
 */
final class CourseList {

    final String[] names = {"Pebble Beach", "Cedar Ridge", "Harbour Links", "Desert Springs"};

    final int count = names.length;

    /** Par of each hole, [course][hole]; 0 while the course is not installed. */
    byte[][] pars;

    /** Length of each hole in yards, [course][hole]. */
    int[][] yards;

    CourseList() {
        reload();
    }

    /** Reads the holes' pars and yards again, after a download or a delete. */
    final void reload() {
        // New arrays on each reload, so a deleted course's pars go back to 0.
        pars = new byte[count][18];
        yards = new int[count][18];
        readHoles(0);
        try {
            // If the store cannot be opened, only the built-in course (read above) has pars.
            RecordStore store = RecordStore.openRecordStore("TWCourses", true);
            // Record IDs run from 1 to getNextRecordID() - 1; a deleted ID throws and is skipped
            // without ending the scan.
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    // A record holds a course's name; index 0 is never matched, the built-in
                    // course being always read.
                    String title = new String(store.getRecord(id));
                    for (int i = 1; i < count; i++) {
                        if (names[i].equals(title)) {
                            readHoles(i);
                        }
                    }
                } catch (Exception e) {
                    // a deleted record
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void readHoles(int course) {
        if (SceneRenderer.loadMaterials(file(course))) {
            for (int hole = 0; hole < 18; hole++) {
                pars[course][hole] = SceneRenderer.holePars[hole];
                yards[course][hole] = SceneRenderer.holeYards[hole];
            }
        }
    }

    /** The course file of a course in the current language. */
    final String file(int course) {
        if (course != 0) {
            return GolfMIDlet.localizedPath(names[course] + ".crs");
        }
        // The built-in course's file depends on GolfMIDlet.unityDeployed.
        return GolfMIDlet.localizedPath(GolfMIDlet.unityDeployed ? "peb.crs" : "peb2.crs");
    }
}
