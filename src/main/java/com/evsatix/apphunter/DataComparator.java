package com.evsatix.apphunter;

import java.util.Comparator;

/***************************************************
 * Wrapper of internal Comparator for sorting purposes
 ***************************************************/
public class DataComparator {
    /**
     * Comparator for Apps (based on installedAt attribute)
     */
    public class AppComparatorByInstallation implements Comparator<App> {
        /**
         * Sorts newest installedAt first. These are inner classes, so callers need a
         * DataComparator instance, e.g. new DataComparator().new AppComparatorByInstallation().
         */
        @Override
        public int compare(App lhs, App rhs) {
            // Sorting criteria: installedAt
            if (lhs.getInstalledAt() > rhs.getInstalledAt()) {
                return -1;
            } else {
                // Equal timestamps compare as 0, so a stable sort keeps their original order.
                return (lhs.getInstalledAt() == rhs.getInstalledAt()) ? 0 : 1;
            }
        }
    }

    /**
     * Comparator for Apps (based on downloads attribute)
     */
    public class AppComparatorByDownloads implements Comparator<App> {

        @Override
        public int compare(App lhs, App rhs) {
            // Sorting criteria: downloads count
            if (lhs.getDownloadsCount() > rhs.getDownloadsCount()) {
                // Higher download counts come first; ties compare as 0.
                return -1;
            } else {
                return (lhs.getDownloadsCount() == rhs.getDownloadsCount()) ? 0 : 1;
            }
        }
    }

    /**
     * Comparator for Friends (based on name attribute)
     */
    public class FriendComparatorByName implements Comparator<Friend> {

        @Override
        public int compare(Friend lhs, Friend rhs) {
            // Sorting criteria: name
            return lhs.getName().compareToIgnoreCase((rhs.getName()));
        }


    }
}
