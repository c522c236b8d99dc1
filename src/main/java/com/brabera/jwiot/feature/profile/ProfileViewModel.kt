/*
 * Backs a profile screen by exposing the shown user profile and a change-password state as
 * StateFlows, with all network work launched in viewModelScope. The profile starts from
 * AuthRepository and is refreshed once at construction through AccountApi.myProfile, with remote
 * fields merged over the values already shown. Password changes are checked locally, sent through
 * AccountApi.changePassword, and mapped to Success or an Error message. reset puts the state back
 * to Idle so the screen can try again.
 */
package com.brabera.jwiot.feature.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brabera.jwiot.core.api.AbpErrorResponse
import com.brabera.jwiot.core.api.AccountApi
import com.brabera.jwiot.core.api.ChangePasswordDto
import com.brabera.jwiot.core.api.MyProfileDto
import com.brabera.jwiot.core.auth.AuthRepository
import com.brabera.jwiot.core.auth.UserProfile
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import retrofit2.HttpException

class ProfileViewModel(
    private val account: AccountApi,
    private val auth: AuthRepository,
) : ViewModel() {

    // 修改密码的状态：空闲 / 提交中 / 成功 / 失败。
    private val _state = MutableStateFlow<ChangePasswordState>(ChangePasswordState.Idle)
    val state: StateFlow<ChangePasswordState> = _state.asStateFlow()

    // 当前展示的个人资料：初始值取自 AuthRepository.profile()，
    // 启动时再通过 myProfile 补全一次。
    private val _profile = MutableStateFlow<UserProfile?>(auth.profile())
    val profile: StateFlow<UserProfile?> = _profile.asStateFlow()

    init {
        // 启动时补偿拉取一次：失败只记录日志，保留已有资料。
        loadProfile()
    }

    /**
     * Can be called again after init. Each call merges over whatever _profile holds at that
     * moment, so a failed refresh leaves the shown values as they were.
     */
    fun loadProfile() {
        viewModelScope.launch {
            val current = auth.profile()
            val remote = try {
                account.myProfile()
            } catch (e: Exception) {
                Log.w(TAG, "my-profile 失败，保留现有资料：${e.message}", e)
                null
            }
            // userName 优先级：远端结果非空无空白 > 当前已展示值 > 登录时本地值。
            // 空白字符串当作“未提供”，避免把已展示的值抹掉。
            val newUserName = remote?.userName?.takeIf { it.isNotBlank() }
                ?: _profile.value?.userName
                ?: current.userName
            // name 优先级：远端拼接非空 > 当前已展示值 > 登录时本地值。
            val newName = remote?.let { composeName(it) }
                ?: _profile.value?.name
                ?: current.name
            _profile.value = UserProfile(userName = newUserName, name = newName)
        }
    }

    /**
     * 用 Surname + Name 拼完整姓名（无空格）。
     * 两边都空则返回 null，让上层保留旧值；只要有一边非空就返回拼接后的结果。
     */
    private fun composeName(remote: MyProfileDto): String? {
        // Example: surname " Li " and name "Lei" trim to "Li" and "Lei", giving "LiLei". Surname
        // null and name "  " give null.
        val sn = remote.surname?.trim().orEmpty()
        val gn = remote.name?.trim().orEmpty()
        return when {
            sn.isNotEmpty() && gn.isNotEmpty() -> sn + gn
            sn.isNotEmpty() -> sn
            gn.isNotEmpty() -> gn
            else -> null
        }
    }

    fun reset() { _state.value = ChangePasswordState.Idle }

    fun changePassword(current: String, new: String, confirm: String) {
        // A second call while a request is in flight is ignored. The checks then run in this
        // order, so blank input is reported before a mismatch. For example, new "abc" that equals
        // confirm and differs from current still fails the 6-character minimum.
        if (_state.value is ChangePasswordState.Submitting) return
        if (current.isBlank() || new.isBlank()) {
            _state.value = ChangePasswordState.Error("请填写完整的密码")
            return
        }
        if (new != confirm) {
            _state.value = ChangePasswordState.Error("两次输入的新密码不一致")
            return
        }
        if (new == current) {
            _state.value = ChangePasswordState.Error("新密码不能与当前密码相同")
            return
        }
        if (new.length < 6) {
            _state.value = ChangePasswordState.Error("新密码至少 6 位")
            return
        }
        viewModelScope.launch {
            _state.value = ChangePasswordState.Submitting
            // The value of the try expression becomes the final state. HttpException and
            // IOException are caught before the general Exception so that they get their own
            // messages.
            _state.value = try {
                account.changePassword(
                    ChangePasswordDto(
                        currentPassword = current,
                        newPassword = new,
                    ),
                )
                ChangePasswordState.Success
            } catch (e: HttpException) {
                ChangePasswordState.Error(parseError(e))
            } catch (e: IOException) {
                ChangePasswordState.Error("网络异常，请稍后重试")
            } catch (e: Exception) {
                ChangePasswordState.Error(e.message ?: "修改失败")
            }
        }
    }

    // 优先取后端 ABP 错误体里的 message，取不到时按状态码给出提示。
    private fun parseError(cause: HttpException): String {
        // Reading the error body can throw. runCatching turns that into null, so the status-code
        // mapping is used instead.
        val raw = runCatching { cause.response()?.errorBody()?.string() }.getOrNull()
        if (raw != null) {
            val parsed = runCatching {
                val json = Json { ignoreUnknownKeys = true }
                json.decodeFromString(AbpErrorResponse.serializer(), raw).error?.message
            }.getOrNull()
            // A missing or blank message, or a body that does not decode as AbpErrorResponse,
            // falls through to the code mapping. For example, a 400 with an HTML body yields the
            // 400 text.
            if (!parsed.isNullOrBlank()) return parsed
        }
        return when (cause.code()) {
            401 -> "登录已过期，请重新登录"
            400 -> "当前密码不正确，或新密码不符合密码策略"
            404 -> "后端未开放修改密码接口"
            else -> "修改失败（HTTP ${cause.code()}）"
        }
    }

    private companion object {
        const val TAG = "ProfileViewModel"
    }
}
