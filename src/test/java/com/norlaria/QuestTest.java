/*
 * Tests of quests: listing a place's quests, opening details by quest type, answering an in-place
 * question under distance checks, the per-quest ranking, quest and achievement screens, and the
 * debug start screen. Shared helpers find a place by name, build a place's tabs and wait for the
 * quests tab to fill, and find a quest's adapter position by name. Multi-screen flows read the
 * intent an activity started, open it, and pass results back with returnResult in start order,
 * because each screen finishes only when the one it started returns.
 */
package com.norlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlaria.model.Place;
import com.norlaria.model.Quest;
import com.norlaria.model.QuestAnswer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class QuestTest extends AppTestBase {
    /**
     * The device is moved here before the museum quest is answered; moving elsewhere is what
     * produces the distance refusal later.
     */
    static final double MUSEUM_LAT = 52.2490, MUSEUM_LNG = 21.0120;

    /**
     * Exact-name lookup in the first page of places; an unknown name fails the test with that name
     * as the message.
     */
    private Place placeNamed(String name) throws Exception {
        for (Place p : Place.fetchPlaces(app, 1)) {
            if (p.getName().equals(name)) return p;
        }
        throw new AssertionError(name);
    }

    /**
     * Builds a place's tabs for the id and switches to the quests tab. It waits until at least two
     * rows exist and the name view has text, so rows are bound before callers click them.
     */
    private Activity questsTab(String placeId) {
        TabsPlaceActivity place = Robolectric.buildActivity(TabsPlaceActivity.class, new Intent().putExtra("placeId", placeId)).setup().get();
        place.getTabHost().setCurrentTabByTag("place_quests");
        Activity tab = place.getLocalActivityManager().getActivity("place_quests");
        ListView list = tab.findViewById(android.R.id.list);
        waitUntil(() -> list.getChildCount() >= 2 && text(tab, R.id.name).length() > 0);
        return tab;
    }

    /**
     * Searches adapter items, so the result is an adapter position. Callers pass it to getChildAt,
     * which counts visible rows, so the two match only while the list is scrolled to its top.
     */
    private static int row(ListView list, String questName) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Quest) list.getAdapter().getItem(i)).getName().equals(questName)) return i;
        }
        throw new AssertionError(questName);
    }

    @Test
    public void aPlacesQuestsOpenTheirDetailsByType() throws Exception {
        signIn("ola@example.com", "ola123");
        Activity tab = questsTab(placeNamed("Kawiarnia Pod Lipą").getId());
        ListView list = tab.findViewById(android.R.id.list);
        int answer = row(list, "Zagadka muzealna");
        // The answer-type quest opens the in-place details screen, while the checkin quest below
        // opens the general details screen.
        list.performItemClick(list.getChildAt(answer), answer, answer);
        Intent inPlace = nextStarted();
        assertEquals(ShowAnswerQuestDetailsInPlaceActivity.class.getName(), inPlace.getComponent().getClassName());
        ShowAnswerQuestDetailsInPlaceActivity details = open(inPlace, ShowAnswerQuestDetailsInPlaceActivity.class);
        waitUntil(() -> text(details, R.id.question).equals("W którym roku założono muzeum?"));

        int checkins = row(list, "Kawosz");
        ProgressBar progress = list.getChildAt(checkins).findViewById(R.id.progress_indicator);
        // A progress maximum of 2 is the number of checkins this quest needs.
        assertEquals(2, progress.getMax());
        list.performItemClick(list.getChildAt(checkins), checkins, checkins);
        ShowAnswerQuestDetailsActivity other = openNext(ShowAnswerQuestDetailsActivity.class);
        waitUntil(() -> text(other, R.id.name).equals("Kawosz"));

        // a quest that cannot be loaded has no question to answer
        ShowAnswerQuestDetailsInPlaceActivity unknown = Robolectric.buildActivity(ShowAnswerQuestDetailsInPlaceActivity.class,
                new Intent(inPlace).putExtra("questId", "999")).setup().get();
        // The intent is copied from the real one with quest id 999, which does not load. Clicking
        // new answer then starts nothing, as the null next activity shows.
        click(unknown, R.id.button_new_answer);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void answersAreJudgedAndAProperOneCompletesTheQuest() throws Exception {
        signIn("ola@example.com", "ola123");
        Place museum = placeNamed("Muzeum Miasta");
        moveTo(MUSEUM_LAT, MUSEUM_LNG);
        ShowAnswerQuestDetailsInPlaceActivity details = Robolectric.buildActivity(ShowAnswerQuestDetailsInPlaceActivity.class,
                new Intent().putExtra("questId", "42").putExtra("placeId", museum.getId()).putExtra("placeName", museum.getName())).setup().get();
        waitUntil(() -> text(details, R.id.question).length() > 0);
        // New answer starts NewAnswerActivity; its request intent is kept so that the result can
        // be returned to the details screen at the end.
        click(details, R.id.button_new_answer);
        Intent request = nextStarted();
        NewAnswerActivity answer = open(request, NewAnswerActivity.class);
        assertEquals("W którym roku założono muzeum?", text(answer, R.id.question_text));

        // A wrong year is judged by the server and answered with the incorrect-answer dialog.
        type(answer, R.id.edit_text, "1900");
        click(answer, R.id.send_answer);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.quest_answer_incorrect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        moveTo(52.0, 20.0);
        // The shown dialog is kept so the wait below can tell when a new dialog replaces it.
        AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
        // Right answer but from far away: the refusal is about distance, not correctness.
        type(answer, R.id.edit_text, "1888");
        click(answer, R.id.send_answer);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != wrong);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("zbyt daleko"));

        moveTo(MUSEUM_LAT, MUSEUM_LNG);
        // The field still holds "1888" from before, so resending from the museum sends the correct
        // answer.
        click(answer, R.id.send_answer);
        // the completed quest's push may open its own screen meanwhile
        Intent createdRequest = nextStartOf(ShowAnswerCreatedActivity.class);
        ShowAnswerCreatedActivity created = open(createdRequest, ShowAnswerCreatedActivity.class);
        assertEquals("Muzeum Miasta", text(created, R.id.name));
        // Dismissing sets the created screen's result. Returning it to the answer screen makes
        // that screen finish with RESULT_OK, and that result in turn finishes the details screen;
        // the order matters.
        click(created, R.id.dismiss_button);
        returnResult(answer, createdRequest, created);
        assertTrue(answer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(answer).getResultCode());
        returnResult(details, request, answer);
        waitUntil(details::isFinishing);

        // the quest is done: the place's quests tab shows it complete and the ranking counts it
        Activity tab = questsTab(museum.getId());
        ListView list = tab.findViewById(android.R.id.list);
        View done = list.getChildAt(row(list, "Zagadka muzealna"));
        // A progress of 1 marks the one-answer quest as complete.
        assertEquals(1, ((ProgressBar) done.findViewById(R.id.progress_indicator)).getProgress());
    }

    @Test
    public void theRankingListsUsersByPointsAndOpensThem() throws Exception {
        signIn("jan@example.com", "jan123");
        Place museum = placeNamed("Muzeum Miasta");
        moveTo(MUSEUM_LAT, MUSEUM_LNG);
        // The second test user answers correctly from the museum, where 0 is the result for an
        // accepted answer, so the ranking has someone with points.
        assertEquals(0, QuestAnswer.answerQuest(app, museum.getId(), "42", "1888"));
        signIn("ola@example.com", "ola123");
        ShowAnswerQuestDetailsActivity ranking = Robolectric.buildActivity(ShowAnswerQuestDetailsActivity.class,
                new Intent().putExtra("questId", "42")).setup().get();
        ListView list = ranking.getListView();
        // Two adapter items and two bound rows are needed. Row 0 is not a ranked user, so the top
        // entry is read from row 1.
        waitUntil(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        View first = list.getChildAt(1);
        assertEquals("1.", ((TextView) first.findViewById(R.id.position)).getText().toString());
        assertEquals("Jan", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("30 pkt.", ((TextView) first.findViewById(R.id.points)).getText().toString());
        // Clicking a ranked user opens that user's profile screen.
        list.performItemClick(first, 1, 1);
        Intent user = nextStarted();
        assertEquals(ShowUserActivity.class.getName(), user.getComponent().getClassName());
    }

    @Test
    public void aQuestListsItsPlacesAndAnAnswerQuestGoesOnToItsOwnScreen() throws Exception {
        signIn("ola@example.com", "ola123");
        ShowQuestActivity quest = Robolectric.buildActivity(ShowQuestActivity.class, new Intent().putExtra("questId", "43")).setup().get();
        ListView list = quest.getListView();
        // Waits for the quest name, the places list contents and bound rows together, since they
        // load separately.
        waitUntil(() -> text(quest, R.id.name).equals("Odkrywca") && list.getAdapter().getCount() >= 4 && list.getChildCount() >= 2);
        // A maximum of 3 on the header's progress bar sets how many steps this quest takes.
        assertEquals(3, ((ProgressBar) quest.findViewById(R.id.quest_progress_indicator)).getMax());
        assertEquals("Kawiarnia Pod Lipą", ((Place) list.getAdapter().getItem(0)).getName());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(TabsPlaceActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The header opens the ranking for the same quest id.
        click(quest, R.id.quest_header);
        assertEquals("43", open(nextStarted(), ShowAnswerQuestDetailsActivity.class).getIntent().getStringExtra("questId"));

        // Quest 42 is an answer quest. The general quest screen hands it to
        // ShowAnswerQuestActivity and finishes itself.
        ShowQuestActivity answerQuest = Robolectric.buildActivity(ShowQuestActivity.class, new Intent().putExtra("questId", "42")).setup().get();
        ShowAnswerQuestActivity next = openNext(ShowAnswerQuestActivity.class);
        assertTrue(answerQuest.isFinishing());
        // The answer-quest layout has no points view, so findViewById returns null.
        assertNull(next.findViewById(R.id.points_count));
        ListView places = next.getListView();
        waitForList(next, () -> places.getAdapter().getCount() >= 2 && places.getChildCount() >= 1);
        // A place row here goes straight to answering instead of opening the place.
        places.performItemClick(places.getChildAt(0), 0, 0);
        Intent toAnswer = nextStarted();
        assertEquals(NewAnswerActivity.class.getName(), toAnswer.getComponent().getClassName());
    }

    @Test
    public void completingAQuestOpensItsAchievementWhichLeadsToTheNextQuest() throws Exception {
        signIn("ola@example.com", "ola123");
        Place.postCheckin(placeNamed("Kawiarnia Pod Lipą").getId(), false, false, app);
        // Moves to the cinema's area so the second checkin is made there; together the two
        // checkins complete the quest.
        moveTo(52.2200, 21.0160);
        Place.postCheckin(placeNamed("Kino Luna").getId(), false, false, app);

        TabsMainActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("profile");
        ShowProfileActivity profile = (ShowProfileActivity) tabs.getLocalActivityManager().getActivity("profile");
        ListView options = profile.getListView();
        waitUntil(() -> options.getChildCount() >= 3);
        // The third profile option opens the user's achievements list.
        options.performItemClick(options.getChildAt(2), 2, 2);
        ShowAchievementsActivity achievements = openNext(ShowAchievementsActivity.class);
        ListView list = achievements.getListView();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Kawosz", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShowAchievementActivity achievement = openNext(ShowAchievementActivity.class);
        waitUntil(() -> text(achievement, R.id.name).equals("Kawosz"));
        assertEquals("Ola", text(achievement, R.id.user_name));
        assertEquals("Kino Luna", text(achievement, R.id.place_name));

        // Reuses the achievement's id so the completion screen shows the same achievement.
        String achievementId = achievement.getIntent().getStringExtra("achievementId");
        ShowNotQuestCompletedActivity completed = Robolectric.buildActivity(ShowNotQuestCompletedActivity.class,
                new Intent().putExtra("achievementId", achievementId)).setup().get();
        // The next button is waited for until visible, because clicking it earlier would not start
        // the next quest.
        waitUntil(() -> completed.findViewById(R.id.show_next_button).getVisibility() == View.VISIBLE);
        assertEquals("20", text(completed, R.id.points_count));
        click(completed, R.id.show_next_button);
        Intent next = nextStartOf(ShowQuestActivity.class);
        assertEquals(ShowQuestActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("42", next.getStringExtra("questId"));

        // As the second test user, user id 1's achievements still show one row, so achievements
        // are visible to other users.
        signIn("jan@example.com", "jan123");
        ShowUserAchievementsActivity olas = Robolectric.buildActivity(ShowUserAchievementsActivity.class,
                new Intent().putExtra("userId", "1")).setup().get();
        ListView olaList = olas.getListView();
        waitUntil(() -> olaList.getChildCount() == 1);
    }

    @Test
    public void theDebugStartScreenOpensQuest41AndSignIn() throws Exception {
        signIn("ola@example.com", "ola123");
        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class).setup().get();
        // Setting up the start screen toasts display metrics and immediately starts quest 41.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("DisplayMetrics"));
        Intent quest = nextStarted();
        assertEquals(ShowQuestActivity.class.getName(), quest.getComponent().getClassName());
        assertEquals("41", quest.getStringExtra("questId"));
        click(start, R.id.signin_button);
        assertEquals(ShowSignInActivity.class.getName(), nextStarted().getComponent().getClassName());

        List<String> near = new ArrayList<>();
        for (Quest q : Quest.fetchQuests(app)) near.add(q.getName());
        assertTrue(near.contains("Zagadka muzealna"));
        List<String> featured = new ArrayList<>();
        for (Quest q : Quest.fetchQuestsFeatured(app)) featured.add(q.getName());
        // The featured list is exactly these two names in this order and leaves out quest 43's
        // name.
        assertEquals(List.of("Kawosz", "Reporter"), featured);
        assertFalse(featured.contains("Odkrywca"));
    }
}
