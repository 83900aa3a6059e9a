/*
 * A mutable holder: one public raw list for statistics, empty when created.
 */
package cn.uc.downloadlib.parameter;

import java.util.ArrayList;
import java.util.List;

public final class GetAllStat {
    public List mAllStat = new ArrayList();
}
