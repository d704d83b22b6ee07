// Stand-in for SmartRefreshLayout's com.scwang.smartrefresh.layout.api.RefreshLayout: the type the refresh listener is handed.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {
}
