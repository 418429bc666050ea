/*
 * Shows the card for a live call: the avatar and name of either the signed-in user or a live
 * contact whose user id is the call id, over a randomly coloured background with falling emoji
 * particles and a next-video layout. setData picks the person and decides whether the particles
 * and that layout show. While the view is attached, a broadcast receiver listens for successful
 * call joins and hides the layout and particles when the join matches this card's call id, or
 * shows the layout again for other calls. The emoji bitmaps are decoded once in the constructor
 * and reused by every particle system the card starts.
 */
package com.ixlavio.global.ui.v5.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixlavio.global.OncamApplication;
import com.ixlavio.global.OncamSession;
import com.ixlavio.global.R;
import com.ixlavio.global.model.PeopleInfo;
import com.ixlavio.global.ui.v5.CallManager;
import com.ixlavio.global.usercache.CacheHelper;
import com.ixlavio.global.usercache.UserContact;
import com.ixlavio.global.usercache.UserContactDao;
import com.ixlavio.global.util.UiUtils;
import com.plattysoft.leonids.ParticleSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SwipeVideoView extends LinearLayout {
    private String callId = "";
    private ImageView avatarImageView;
    private TextView fullNameText;
    private ParticleSystem particleSystem;
    private int[] tileColours;
    private Random random;
    private RelativeLayout joinCallBgLayout;
    private DisplayImageOptions imageOptions;
    private View nextVideoLayout;
    private TextView msgText;
    /**
     * Set by setData; the receiver uses it to keep the next-video layout hidden for the signed-in
     * user in host mode.
     */
    private boolean currentUser = false;
    /**
     * Seven scaled emoji that are shared by every particle system this view starts.
     */
    private List<Bitmap> emojiBitmaps = new ArrayList<>();
    private CallJoinReceiver joinReceiver = new CallJoinReceiver();

    public SwipeVideoView(Context context) {
        super(context);
        inflate(context, R.layout.v5_fragment_video, this);

        random = new Random();
        tileColours = getResources().getIntArray(R.array.tileColours);
        avatarImageView = (ImageView) findViewById(R.id.roundedImageView);
        nextVideoLayout = findViewById(R.id.nextVideoLayout);
        msgText = (TextView) findViewById(R.id.msg);
        msgText.setShadowLayer(10, 0, 0, Color.BLACK);
        msgText.setTextColor(Color.RED);
        fullNameText = (TextView) findViewById(R.id.fullNameTextView);
        fullNameText.setShadowLayer(10, 0, 0, Color.BLACK);
        fullNameText.setTextColor(Color.WHITE);
        joinCallBgLayout = (RelativeLayout) findViewById(R.id.join_call_bg_layout);

        // The user icon stands in while loading, for an empty URL and on failure; images are
        // cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_user)
                .showImageForEmptyUri(R.drawable.ic_user)
                .showImageOnFail(R.drawable.ic_user)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        int size = UiUtils.dpToPx(getContext(), 28);


        // Load all images for particles from resources
        Bitmap winkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_1f618);
        // Each emoji is scaled to the same square pixel size that UiUtils.dpToPx gives for 28,
        // without filtering.
        Bitmap scaledWinkImg = Bitmap.createScaledBitmap(winkBitmap, size, size, false);

        Bitmap heartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_1f60d);
        Bitmap scaledHeartImg = Bitmap.createScaledBitmap(heartBitmap, size, size, false);

        Bitmap partyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_1f389);
        Bitmap scaledPartyImg = Bitmap.createScaledBitmap(partyBitmap, size, size, false);

        Bitmap balloonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_1f388);
        Bitmap scaledBalloonImg = Bitmap.createScaledBitmap(balloonBitmap, size, size, false);

        Bitmap giftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_1f381);
        Bitmap scaledGiftImg = Bitmap.createScaledBitmap(giftBitmap, size, size, false);

        Bitmap heart2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_1f496);
        Bitmap scaledHeart2Img = Bitmap.createScaledBitmap(heart2Bitmap, size, size, false);

        Bitmap confeti = BitmapFactory.decodeResource(getResources(), R.drawable.emoji_1f38a);
        Bitmap scaledConfeti = Bitmap.createScaledBitmap(confeti, size, size, false);

        emojiBitmaps.add(scaledWinkImg);
        emojiBitmaps.add(scaledHeartImg);
        emojiBitmaps.add(scaledPartyImg);
        emojiBitmaps.add(scaledBalloonImg);
        emojiBitmaps.add(scaledGiftImg);
        emojiBitmaps.add(scaledHeart2Img);
        emojiBitmaps.add(scaledConfeti);

    }

    /**
     * Chooses whose face and name the card shows. For the signed-in user the session supplies
     * them; for anyone else they come from the local contact cache.
     */
    public void setData(String callId, boolean isThisForCurrentUser) {
        currentUser = isThisForCurrentUser;
        this.callId = callId;
        UiUtils.logLn("PM : SwipeVideoView setData callId=" + callId + " isThisForCurrentUser=" + isThisForCurrentUser);
        if (isThisForCurrentUser) {
            OncamSession session = OncamApplication.getInstance().getSession();

            ImageLoader.getInstance().displayImage(session.getUser().getProfilePictureUrl(), avatarImageView, imageOptions);
            String fullName = session.getUser().getRealname();
            UiUtils.setFullName(fullNameText, fullName);
            TextView isJoiningText = (TextView) joinCallBgLayout.findViewById(R.id.is_joining_text_view);
            isJoiningText.setText(R.string.going_live);
            nextVideoLayout.setVisibility(VISIBLE);
            setParticlesEnabled(true);
            UiUtils.logLn("PM : SwipeVideoView setData callId=" + callId + " fullName=" + fullName);
            // In host mode the particles just started are stopped again and the next-video layout
            // is hidden.
            if (CallManager.getInstance().isHostMode()) {
                setParticlesEnabled(false);
                nextVideoLayout.setVisibility(GONE);
            }
        } else {
            // Matches cached contacts in section "0" that are marked live, whose user id is the
            // call id and that belong to the signed-in user.
            List<UserContact> liveUsersList = CacheHelper.getInstance(OncamApplication.getContext()).getUserContactDao().queryBuilder().where(UserContactDao.Properties.Section.eq("0"), UserContactDao.Properties.IsLive.eq(1), UserContactDao.Properties.UserId.eq(this.callId), UserContactDao.Properties.ContactOwner.eq(String.valueOf(OncamApplication.getInstance().getSession().getUser().getUserId()))).list();
            UiUtils.logLn("PM : SwipeVideoView setData callId=" + callId + " recentLiveList=" + liveUsersList.size());
            Iterator<UserContact> iterator = liveUsersList.iterator();
            // Only the first match is used; with no match, the name, avatar and layouts keep
            // whatever they showed before.
            if (iterator.hasNext()) {
                UserContact userContact = iterator.next();
                PeopleInfo peopleInfo = new PeopleInfo(userContact);
                String fullName = UiUtils.abbreviateFullName(peopleInfo.getFirstName(), peopleInfo.getLastName());
                UiUtils.setFullName(fullNameText, fullName);

                TextView isJoiningText = (TextView) joinCallBgLayout.findViewById(R.id.is_joining_text_view);
                isJoiningText.setText(R.string.is_joining);
                // The first picture URL is used when it is non-empty; otherwise the second is
                // passed to the loader, whose placeholder covers a missing one.
                if(peopleInfo.getUrl1() != null && !peopleInfo.getUrl1().isEmpty()) {
                    ImageLoader.getInstance().displayImage(peopleInfo.getUrl1(), avatarImageView, imageOptions);
                }
                else {
                    ImageLoader.getInstance().displayImage(peopleInfo.getUrl2(), avatarImageView, imageOptions);
                }
                // The card for the current private call, matched ignoring case, shows no particles
                // and no next-video layout.
                if (this.callId.equalsIgnoreCase(CallManager.getInstance().getPrivateCallId())){
                    setParticlesEnabled(false);
                    nextVideoLayout.setVisibility(GONE);
                }
                else {
                    nextVideoLayout.setVisibility(VISIBLE);
                    setParticlesEnabled(true);
                }
                UiUtils.logLn("PM : SwipeVideoView setData callId=" + callId + " fullName=" + fullName);
            }
        }
    }

    /**
     * Only makes the layout visible; particles are not restarted.
     */
    public void showNextVideo() {
        nextVideoLayout.setVisibility(VISIBLE);
    }

    public String getCallid() {
        return callId;
    }

    private void setParticlesEnabled(boolean enabled) {
        if (enabled) {
            startParticles();
        } else {
            stopParticles();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver is registered on the application context here and unregistered on detach,
        // so each attach must be paired with a detach.
        OncamApplication.getContext().registerReceiver(joinReceiver, new IntentFilter("User_Call_Join_success"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching also stops the particles and hides their background.
        OncamApplication.getContext().unregisterReceiver(joinReceiver);
        stopParticles();
    }

    private class CallJoinReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String callIdSuccess = intent.getStringExtra("callId");

            UiUtils.logLn("PG: 3827: SwipeVideoView: OncamVideoFragmentBroad: onReceive: callIdSuccess: " + callIdSuccess + ", callid: " + callId);
            // When this card's call was joined, its layout and particles go away, but only if the
            // layout is not already gone.
            if (callIdSuccess.equalsIgnoreCase(callId)) {
                if (nextVideoLayout.getVisibility() != GONE) {
                    nextVideoLayout.setVisibility(View.GONE);
                    setParticlesEnabled(false);
                }
            }
            else {
                // A join on another call brings the layout back, except for the signed-in user in
                // host mode, where it is hidden; only visibility changes here, and particles are
                // not restarted.
                if (currentUser) {
                    if(CallManager.getInstance().isHostMode()) {
                        if (nextVideoLayout.getVisibility() != GONE) {
                            setParticlesEnabled(false);
                            nextVideoLayout.setVisibility(GONE);
                        }

                    }
                    else {
                        if (nextVideoLayout.getVisibility() != VISIBLE) {
                            nextVideoLayout.setVisibility(VISIBLE);
                        }
                    }
                }
                else {
                    if (nextVideoLayout.getVisibility() != VISIBLE) {
                        nextVideoLayout.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }
    private void startParticles() {
        if (joinCallBgLayout != null) {
            // Any running particle system is stopped and cancelled first, so at most one system is
            // active in this view.
            if (particleSystem != null) {
                particleSystem.stopEmitting();
                particleSystem.cancel();
            }
            // The background colour is drawn at random from the tileColours array on each start.
            int randomColour = tileColours[random.nextInt(tileColours.length)];
            joinCallBgLayout.setBackgroundColor(randomColour);
            joinCallBgLayout.setVisibility(VISIBLE);
            // A new system is built over the background layout with up to 100 particles drawn from
            // the emoji bitmaps, each living 10000 milliseconds.
            particleSystem = new ParticleSystem(joinCallBgLayout, 100, emojiBitmaps, 10000L);
            particleSystem.setSpeedModuleAndAngleRange(0f, 0.3f, 0, 180);
            particleSystem.setAcceleration(0.000017f, 90);
            particleSystem.setRotationSpeed(144);
            // Particles are emitted from the emitter view at 5 per second until stopParticles is
            // called.
            particleSystem.emit(joinCallBgLayout.findViewById(R.id.emitter_view), 5);
        }
    }

    private void stopParticles() {
        if (particleSystem != null) {
            particleSystem.stopEmitting();
            particleSystem.cancel();
        }
        if (joinCallBgLayout != null) {
            // The coloured background is hidden together with the particles.
            joinCallBgLayout.setVisibility(GONE);
        }
    }
}
