package com.lorrinex.finman

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorrinex.finman.data.local.SecureStorage
import com.lorrinex.finman.data.remote.CategoryDto
import com.lorrinex.finman.data.remote.DailyTotalDto
import com.lorrinex.finman.data.remote.TransactionDto
import com.lorrinex.finman.ui.screens.BankLoginActivity
import com.lorrinex.finman.ui.screens.TransactionDetailScreen
import com.lorrinex.finman.ui.viewmodel.AnalyticsViewModel
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.BankOperation
import stub.FinManServerStub

@RunWith(RobolectricTestRunner::class)
class FinManJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val bank = listOf(
        BankOperation(0, -450.0, "Кафе", "https://receipts.test/1"),
        BankOperation(0, 1000.0, "Зарплата"),
        BankOperation(40, -300.0, "Кафе"),
    )
    private val stub = FinManServerStub("key-1", bank).start()

    @After
    fun stopStub() = stub.stop()

    private fun account(name: String, session: String? = null) = FinManServerStub.Account(stub.accounts.size + 1, "tinkoff", name)
        .apply { this.session = session; needsRelogin = session == null }.also { stub.accounts += it }

    private fun launch(apiKey: String = "key-1"): ActivityScenario<MainActivity> {
        SecureStorage(app).save(stub.url, apiKey)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) = rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    @Test
    fun startListsTheServersAccounts() {
        account("Основной", session = "s")
        account("Кредитка")
        launch()
        waitForText("Основной (tinkoff)")
        waitForText("Кредитка (tinkoff)")
        assertEquals(1, rule.onAllNodesWithText("Требуется вход").fetchSemanticsNodes().size)
    }

    @Test
    fun settingsSendTheApiKeyAndReloadTheList() {
        account("Основной")
        launch(apiKey = "wrong")
        waitForText("Ошибка загрузки: HTTP 401: invalid API key")
        click("Настройки")
        rule.onNodeWithText("wrong").performTextReplacement("key-1")
        click("Сохранить")
        waitForText("Основной (tinkoff)")
        assertEquals("key-1", SecureStorage(app).getApiKey())
    }

    @Test
    fun addAccountNeedsTheApiKeyThenCreatesIt() {
        launch(apiKey = "")
        click("+")
        waitForText("Сначала введите API key в Настройках")
        assertTrue(stub.accounts.isEmpty())

        SecureStorage(app).save(stub.url, "key-1")
        click("+")
        waitForText("Т-Банк 1 (tinkoff)")
        assertEquals("Счёт добавлен", ShadowToast.getTextOfLatestToast())
        assertEquals("tinkoff", stub.accounts.single().bank)
    }

    @Test
    fun bankLoginSavesTheSessionOnlyWithTheBanksCookie() {
        val acc = account("Основной")
        launch().use {
            waitForText("Основной (tinkoff)")
            click("Вход")
        }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BankLoginActivity::class.java.name, intent.component?.className)
        assertEquals(acc.id, intent.getIntExtra("account_id", -1))

        val login = ActivityScenario.launch<BankLoginActivity>(intent)
        click("Сохранить")
        waitForText("Ошибка сохранения: HTTP 400: no cookies")
        assertEquals(null, acc.session)
        login.onActivity { assertFalse(it.isFinishing) }

        CookieManager.getInstance().setCookie("https://www.tbank.ru/auth/login/", "sid=abc")
        click("Сохранить")
        waitForToast("Сессия сохранена")
        assertEquals("sid=abc", acc.session)
        assertEquals(false, acc.needsRelogin)
        login.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun syncNeedsASessionThenInsertsOnlyNewOperations() {
        val acc = account("Основной")
        launch()
        waitForText("Основной (tinkoff)")
        click("Синк")
        waitForToast("Требуется вход в банк")
        rule.onNodeWithText("Требуется вход").assertExists()

        acc.session = "sid=abc"
        click("Синк")
        waitForToast("Синхронизировано: 3 операций")
        waitForText("Последний синк: ")
        click("Синк")
        waitForToast("Синхронизировано: 0 операций")
        assertEquals(3, stub.operations.size)
    }

    @Test
    fun resetSessionDropsIt() {
        val acc = account("Основной", session = "sid=abc")
        launch()
        waitForText("Основной (tinkoff)")
        click("Сброс")
        waitForToast("Сессия сброшена")
        waitForText("Требуется вход")
        assertEquals(null, acc.session)
    }

    @Test
    fun transactionDetailOffersTheReceiptOnlyWhenThereIsOne() {
        stub.sync(account("Основной", session = "sid=abc"))
        val scenario = launch()
        var done = false
        fun show(id: Int) = scenario.onActivity { it.setContent { TransactionDetailScreen(TransactionDto(id, -450.0)) { done = true } } }

        show(1)
        waitForText("450,00")
        waitForText("Открыть чек")
        click("Открыть чек")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://receipts.test/1", view.dataString)
        click("Назад")
        assertTrue(done)

        show(2)
        waitForText("Чек для этой операции не найден")
        show(99)
        waitForText("HTTP 404: transaction not found")
    }

    private fun idleUntil(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met")
    }

    @Test
    fun analyticsSumsTheStoredOperations() {
        stub.sync(account("Основной", session = "sid=abc"))
        SecureStorage(app).save(stub.url, "key-1")

        val vm = AnalyticsViewModel(app)
        idleUntil { vm.monthlyCategories.value.isNotEmpty() }
        assertEquals(listOf(DailyTotalDto(LocalDate.now().toString(), 1000.0, 450.0)), vm.daily.value)
        assertEquals(listOf(CategoryDto("Кафе", 450.0)), vm.categories.value)
        assertEquals(6, vm.monthly.value.size)
        assertEquals(750.0, vm.monthly.value.sumOf { it.expense }, 0.001)
        assertEquals(1000.0, vm.monthly.value.last().income, 0.001)
        assertEquals(listOf(CategoryDto("Кафе", 450.0)), vm.monthlyCategories.value)

        stub.stop()
        val failed = AnalyticsViewModel(app)
        idleUntil { failed.error.value != null }
        assertTrue(failed.error.value!!.startsWith("Ошибка загрузки: "))
    }
}
