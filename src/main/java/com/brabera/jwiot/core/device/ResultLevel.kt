package com.brabera.jwiot.core.device

/** 命令结果级别。未确认/未知一律 Warning 而非 Success。 */
enum class ResultLevel { Success, Warning, Error }
