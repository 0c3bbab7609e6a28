/*
 * Draws a full-screen onboarding guide for one entry of state.steps. It has two layers: a dimmed
 * layer with a padded, pulsing cutout around the step's target geometry, and a card with the
 * step's title, description and navigation buttons. The caller owns the current index, and every
 * move goes through onStepChanged or onFinish. Each move to another step first calls
 * handleTabSwitchForStep, so state.onTabSelected shows the tab that holds that step's target. The
 * cutout rectangle and the card's vertical offset are both spring-animated, and the card's
 * measured height feeds back into the offset on the next composition.
 */
package com.example.clever_2.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.*
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.clever_2.ui.theme.BrandBlue

/**
 * stepIndex is read as an index into state.steps. Going forward past the last step, or back from
 * the first one, calls onFinish instead of onStepChanged.
 */
@Composable
fun OnboardingOverlay(
    state: OnboardingState,
    stepIndex: Int,
    onStepChanged: (Int) -> Unit,
    onFinish: () -> Unit
) {
    // If the index is outside state.steps, nothing is composed, so no BackHandler is registered
    // and no touches are blocked.
    val step = state.steps.getOrNull(stepIndex) ?: return
    // A null geometry means the step has no on-screen target: no cutout or pulse is drawn, and the
    // card is positioned from the screen middle.
    val geometry = state.getTargetGeometry(step)

    // System back goes to the previous step
    BackHandler(enabled = true) {
        if (stepIndex > 0) {
            handleTabSwitchForStep(state.steps[stepIndex - 1], state)
            onStepChanged(stepIndex - 1)
        } else {
            // At first step, allow back button to exit onboarding
            onFinish()
        }
    }

    // pulseProgress climbs from 0 to 1 every 1500 ms and then jumps back to 0; both pulse outlines
    // derive their growth and fade from it.
    val infiniteTransition = rememberInfiniteTransition(label = "Pulse")
    val pulseProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "Pulse"
    )

    val density = LocalDensity.current
    val screenHeightDp = LocalConfiguration.current.screenHeightDp.dp
    // This is 0.dp until the card's onSizeChanged reports a height, so the first pass positions
    // the card as if it had no height. The state write then recomposes with the real value.
    var containerHeightDp by remember { mutableStateOf(0.dp) }

    // Animate the highlighted rect between steps
    val animatedRect by animateRectAsState(
        targetValue = geometry?.rect ?: Rect.Zero,
        label = "RectAnim",
        spec = spring(stiffness = Spring.StiffnessLow)
    )

    val cornerRadiusTarget = geometry?.cornerRadius ?: 0.dp
    // The radius is converted straight to pixels and is not animated, so corners take the new
    // step's radius at once while the rectangle is still springing.
    val animatedCornerRadius = with(density) { cornerRadiusTarget.toPx() }

    // Calculate Y offset for the overlay card based on where the target is
    val yOffset = run {
        // With no target, the card's top goes to half the screen height (before clamping).
        if (geometry == null) {
            // Middle of the screen if no target specified
            (screenHeightDp / 2)
        } else {
            val targetBottomDp = with(density) { animatedRect.bottom.toDp() }
            val targetTopDp = with(density) { animatedRect.top.toDp() }

            // The decision uses the animated rect, so the card can flip sides mid-transition.
            // Example with a 800.dp screen and a 200.dp card: a target bottom at 600.dp is past
            // 400.dp, so the card goes above at top 560 − 200 − 32 = 328.dp. A target bottom at
            // 100.dp puts the card at 132.dp.
            if (targetBottomDp > screenHeightDp / 2) {
                // Place overlay above if target is at the bottom half
                (targetTopDp - containerHeightDp - 32.dp)
            } else {
                // Otherwise place it below the target
                (targetBottomDp + 32.dp)
            }
        }
    }

    // The clamp keeps the card 32.dp from both screen edges. maxOf stops the upper bound from
    // falling below the lower one, which would make coerceIn throw. With an 800.dp screen and a
    // 780.dp card, the bound 800 − 780 − 32 = −12 becomes 32, so the card is pinned at 32.dp.
    val animatedYOffset by animateDpAsState(
        targetValue = yOffset.coerceIn(32.dp, maxOf(32.dp, screenHeightDp - containerHeightDp - 32.dp)),
        label = "YOffsetAnim",
        animationSpec = spring(stiffness = Spring.StiffnessLow)
    )

    // The whole Box is the hit area. The cutout exists only in drawing, so it does not let touches
    // reach the highlighted control.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Entire overlay intercepts all touches, preventing interaction
                detectTapGestures(
                    onPress = {},
                    onTap = {}
                )
            }
    ) {
        // 1. Canvas using Offscreen layer and BlendMode.Clear to punch out the highlight
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // An offscreen layer makes BlendMode.Clear erase only this layer's dim pixels,
                    // leaving the content beneath visible through the hole instead of showing a
                    // cleared or black area.
                    compositingStrategy = CompositingStrategy.Offscreen
                }
        ) {
            // Draw dimmed overlay
            drawRect(color = Color.Black.copy(alpha = 0.7f))

            if (geometry != null) {
                // The cutout extends 8.dp beyond the target on every side. At density 2, a 100×40
                // px target becomes a 132×72 px cutout.
                val padding = 8.dp.toPx()
                val insetRect = Rect(
                    animatedRect.left - padding,
                    animatedRect.top - padding,
                    animatedRect.right + padding,
                    animatedRect.bottom + padding
                )

                // Growing the corner radius by the same padding keeps the cutout's corners
                // concentric with the target's own rounded corners.
                val cornerPadding = animatedCornerRadius + padding

                // Only this step uses a circle; every other step with geometry gets the rounded
                // rectangle.
                if (step == OnboardingStep.ANALYTICS_BUTTON) {
                    // Circular pulsing cutout
                    val centerOffset = insetRect.center
                    val maxDimension = maxOf(insetRect.width, insetRect.height)
                    // The radius is half the larger side, so a 132×72 px cutout gives a 66 px
                    // circle that spans the full width and overshoots the height.
                    val radius = maxDimension / 2f

                    // Punch out circular cutout
                    drawCircle(
                        color = Color.Transparent,
                        radius = radius,
                        center = centerOffset,
                        blendMode = BlendMode.Clear
                    )

                    // Pulsing circular border
                    val pulseRadius = radius + (20.dp.toPx() * pulseProgress)
                    // Alpha reaches 0 just as the ring reaches its largest size, 20.dp beyond the
                    // cutout, so the restart to the small ring isn't seen.
                    val pulseAlpha = 1f - pulseProgress
                    drawCircle(
                        color = BrandBlue.copy(alpha = pulseAlpha),
                        radius = pulseRadius,
                        center = centerOffset,
                        style = Stroke(width = 2.dp.toPx())
                    )
                } else {
                    // Standard rectangular cutout with rounded corners
                    drawRoundRect(
                        color = Color.Transparent,
                        topLeft = insetRect.topLeft,
                        size = insetRect.size,
                        cornerRadius = CornerRadius(cornerPadding),
                        blendMode = BlendMode.Clear
                    )

                    // Pulsing border for rectangular cutout
                    val pulseInset = 10.dp.toPx() * pulseProgress
                    // This is the same fade as the circular pulse; here the outline spreads up to
                    // 10.dp on each side.
                    val pulseAlpha = 1f - pulseProgress
                    val pulseRect = Rect(
                        insetRect.left - pulseInset,
                        insetRect.top - pulseInset,
                        insetRect.right + pulseInset,
                        insetRect.bottom + pulseInset
                    )

                    // The corner radius grows by the same inset as the edges, so the pulsing
                    // outline stays concentric with the cutout.
                    drawRoundRect(
                        color = BrandBlue.copy(alpha = pulseAlpha),
                        topLeft = pulseRect.topLeft,
                        size = pulseRect.size,
                        cornerRadius = CornerRadius(cornerPadding + pulseInset),
                        style = Stroke(width = 2.dp.toPx())
                    )
                }
            }
        }

        // 2. Onboarding Overlay Card
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .offset(y = animatedYOffset)
                .onSizeChanged { containerHeightDp = with(density) { it.height.toDp() } },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
            ) {
                // The title and description come from exhaustive maps over OnboardingStep, so each
                // step has fixed text.
                Text(
                    text = getStepTitle(step),
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    color = BrandBlue
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = getStepDescription(step),
                    fontSize = 15.sp,
                    color = Color(0xFF3C4043),
                    lineHeight = 22.sp
                )

                // This gap separates the description from the footer row.
                Spacer(modifier = Modifier.height(24.dp))

                // Footer navigation buttons: Progress, Back, and Next / Skip controls
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Step counter
                    Text(
                        text = "Шаг ${stepIndex + 1} из ${state.steps.size}",
                        fontSize = 12.sp,
                        color = Color(0xFF80868B),
                        fontWeight = FontWeight.Medium
                    )

                    // The left button depends on position: Back from the second step on, Skip on
                    // the first.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (stepIndex > 0) {
                            // Same behaviour as the system back handler: select the previous
                            // step's tab, then move the index.
                            TextButton(onClick = { handleTabSwitchForStep(state.steps[stepIndex - 1], state); onStepChanged(stepIndex - 1) }) {
                                Text("Назад", color = Color(0xFF3E4A5B), fontSize = 13.sp)
                            }
                        } else {
                            // Allow exiting onboarding completely at the first step
                            TextButton(onClick = { onFinish() }) {
                                // On the first step Skip ends onboarding through onFinish, as
                                // system back does there.
                                Text("Пропустить", color = Color(0xFF975F6B), fontSize = 13.sp)
                            }
                        }

                        Button(
                            onClick = {
                                if (stepIndex < state.steps.size - 1) {
                                    // The tab is selected before the index advances, so the next
                                    // step's target tab is already chosen when the step changes.
                                    // The back paths switch to the previous step's tab the same way.
                                    val nextStep = state.steps[stepIndex + 1]
                                    // The tab switch is a direct call on state. It runs before
                                    // onStepChanged hands the new index to the caller.
                                    handleTabSwitchForStep(nextStep, state)
                                    onStepChanged(stepIndex + 1)
                                } else {
                                    // Finish onboarding
                                    onFinish()
                                }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
                            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp)
                        ) {
                            // The label uses the same condition as onClick, so Finish is shown
                            // exactly when a press calls onFinish.
                            Text(
                                text = if (stepIndex < state.steps.size - 1) "Далее" else "Завершить",
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * This `when` is an expression with no else branch, so every OnboardingStep value must have its
 * own title here.
 */
private fun getStepTitle(step: OnboardingStep): String {
    return when (step) {
        OnboardingStep.DEVICE_CARD -> "Выбор прибора"
        OnboardingStep.CONNECT_BUTTON -> "Подключение"
        OnboardingStep.TAGS_BUTTON -> "Теги перед замером"
        OnboardingStep.SESSION_FEED -> "Лента замеров"
        OnboardingStep.CALCULATE_AVERAGE -> "Расчёт среднего"
        OnboardingStep.SAVE_BUTTON -> "Сохранение в блокнот"
        OnboardingStep.NOTEBOOK_TAB -> "Ваши записи"
        OnboardingStep.ANALYTICS_BUTTON -> "Аналитика"
    }
}

/**
 * As with the titles, each OnboardingStep value needs a description entry, or the expression stops
 * compiling.
 */
private fun getStepDescription(step: OnboardingStep): String {
    return when (step) {
        OnboardingStep.DEVICE_CARD ->
            "Нажмите сюда, чтобы найти прибор из списка Bluetooth, или подключите анализатор кабелем USB."
        OnboardingStep.CONNECT_BUTTON ->
            "Нажмите 'Подключить прибор' для старта. При подключении через кабель USB на экране телефона появится окно доступа — поставьте галочку \"Всегда разрешать\" и нажмите \"ОК\"."
        OnboardingStep.TAGS_BUTTON ->
            "Здесь можно заполнить теги (ферма, номер коровы, тип пробы), которые автоматически прикрепятся к новым замерам."
        OnboardingStep.SESSION_FEED ->
            "Все замеры поступают в эту ленту вместе с тегами. В карточке замера вы можете изменять теги, делиться результатом или удалять ненужные записи."
        OnboardingStep.CALCULATE_AVERAGE ->
            "Выделите 3 замера в ленте, чтобы высчитать их среднее арифметическое значение (жир, белок, плотность и др.)."
        OnboardingStep.SAVE_BUTTON ->
            "Кнопка 'В блокнот' сохраняет замеры из ленты в память телефона и базу данных для последующего экспорта и анализа."
        OnboardingStep.NOTEBOOK_TAB ->
            "Перейдем в блокнот, где хранятся все сохранённые записи."
        OnboardingStep.ANALYTICS_BUTTON ->
            "Здесь находится подробная аналитика, графики и статистика по вашим замерам."
    }
}

/**
 * Maps each step to the tab index holding its target: device steps to 0, session steps to 1,
 * notebook steps to 2. Selecting the tab before changing the step lets the target be shown for the
 * new step.
 */
private fun handleTabSwitchForStep(step: OnboardingStep, state: OnboardingState) {
    when (step) {
        OnboardingStep.DEVICE_CARD, OnboardingStep.CONNECT_BUTTON -> {
            state.onTabSelected(0)
        }
        OnboardingStep.TAGS_BUTTON, OnboardingStep.SESSION_FEED, OnboardingStep.CALCULATE_AVERAGE, OnboardingStep.SAVE_BUTTON -> {
            state.onTabSelected(1)
        }
        OnboardingStep.NOTEBOOK_TAB, OnboardingStep.ANALYTICS_BUTTON -> {
            state.onTabSelected(2)
        }
    }
}

/**
 * Animates a Rect by treating its four edges as independent animated values. A target change
 * re-aims the running animation instead of restarting from scratch.
 */
@Composable
fun animateRectAsState(
    targetValue: Rect,
    spec: androidx.compose.animation.core.AnimationSpec<Rect> = spring(),
    label: String = "RectAnimation"
): State<Rect> {
    // The converter is remembered, so the same instance reaches animateValueAsState on every
    // recomposition.
    val converter = remember {
        TwoWayConverter<Rect, AnimationVector4D>(
            convertToVector = { AnimationVector4D(it.left, it.top, it.right, it.bottom) },
            convertFromVector = { Rect(it.v1, it.v2, it.v3, it.v4) }
        )
    }
    // The vector order left, top, right, bottom must match in both conversion lambdas; swapping
    // one would mix up edges.
    return animateValueAsState(targetValue, converter, spec, label = label)
}
