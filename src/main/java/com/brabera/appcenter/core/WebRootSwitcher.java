package com.brabera.appcenter.core;

/**
 * 把 web 根目录切到指定绝对路径，或重置回内置包。
 */
public interface WebRootSwitcher {
  /**
   * Receives the absolute path of a bundle's www directory, not the bundle root.
   */
  void applyBundle(String newRootAbsolutePath);
  void resetToBuiltin();
  /**
   * 返回当前记录的 applied 路径；没有时返回 null 或空字符串。
   */
  String getAppliedPath();
  /**
   * 仅清除记录的 applied 路径。
   *
   * <p>{@link WebBundleInstaller#onBoot} 在壳版本变化、丢弃待生效 bundle 时调用。
   */
  void clearAppliedPath();
}
