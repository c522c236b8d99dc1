/*
 * Stores fixed composable lambdas for the device detail screen: icons, button labels and lazy list
 * items. Each is a val on an object, so every read returns the same lambda instance. The RowScope
 * ones fit button content, and the LazyItemScope ones fit list items.
 */
package com.brabera.jwiot.feature.devices.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object DeviceDetailContent {
  /**
   * Both icons set a content description, which screen readers announce for them.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = "刷新")
  }

  /**
   * The RowScope receiver matches the content slot of a Material3 button, so it can be passed
   * there directly.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text("重试")
  }

  /**
   * The LazyItemScope receiver matches the content parameter of LazyListScope.item.
   */
  internal val offlineBanner: @Composable LazyItemScope.() -> Unit = {
    DetailBanner("实时连接已断开，正在重连…（状态可能滞后）")
  }

  internal val eventsTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("最近事件")
  }

  internal val noEvents: @Composable LazyItemScope.() -> Unit = {
    Text(
      "暂无事件",
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
      style = MaterialTheme.typography.bodySmall,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val loadMoreLabel: @Composable RowScope.() -> Unit = {
    Text("加载更多")
  }

  /**
   * The 24dp gap added as the final item keeps the last row off the list's bottom edge.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(24.dp))
  }
}
