package com.adobe.dps.viewer.browseview.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adobe.dps.viewer.MainApplication;
import com.adobe.dps.viewer.R;
import com.adobe.dps.viewer.analytics.ArticleEvents;
import com.adobe.dps.viewer.analytics.BannerEvents;
import com.adobe.dps.viewer.analytics.CollectionEvents;
import com.adobe.dps.viewer.browseview.utils.ReplacementTokenParser;
import com.adobe.dps.viewer.collectionview.controller.LoadAt;
import com.adobe.dps.viewer.collectionview.controller.NavigationController;
import com.adobe.dps.viewer.collectionview.gesture.HasOnGestureListener;
import com.adobe.dps.viewer.collectionview.gesture.OnGestureListener;
import com.adobe.dps.viewer.configuration.SettingsService;
import com.adobe.dps.viewer.debug.log.DpsLog;
import com.adobe.dps.viewer.debug.log.DpsLogCategory;
import com.adobe.dps.viewer.glide.DpsGlideUrl;
import com.adobe.dps.viewer.model.Article;
import com.adobe.dps.viewer.model.Banner;
import com.adobe.dps.viewer.model.Card;
import com.adobe.dps.viewer.model.Collection;
import com.adobe.dps.viewer.model.CollectionScrollPosition;
import com.adobe.dps.viewer.model.ContentElement;
import com.adobe.dps.viewer.model.DistilledCardTemplate;
import com.adobe.dps.viewer.model.FilteredCollection;
import com.adobe.dps.viewer.model.vo.CardTemplateDescriptor;
import com.adobe.dps.viewer.operation.OperationFactory;
import com.adobe.dps.viewer.operation.OperationManager;
import com.adobe.dps.viewer.operation.OperationTaskType;
import com.adobe.dps.viewer.operation.download.ApplicationDownloadManager;
import com.adobe.dps.viewer.operation.prefetch.PrefetchOperationCreator;
import com.adobe.dps.viewer.signal.Signal;
import com.adobe.dps.viewer.utils.DeviceUtils;
import com.adobe.dps.viewer.utils.FontUtils;
import com.adobe.dps.viewer.utils.PerformanceLogger;
import com.adobe.dps.viewer.utils.PreferencesService;
import com.adobe.dps.viewer.utils.UriUtils;
import com.adobe.dps.viewer.utils.concurrent.BackgroundExecutor;
import com.adobe.dps.viewer.utils.concurrent.ThreadUtils;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * View representing an image based Card that presents:
 * - The thumbnail image.
 * - Up to three text fields of metadata.
 */
public class ImageCardView extends CardView implements HasOnGestureListener {
    /** Only one thumbnail load is started per assigned card. This tracks that. */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);

    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    BannerEvents _bannerEvents;

    @Inject
    FontUtils _fontUtils;

    /** Requests and cancels card prefetch operations. */
    @Inject
    OperationManager _operationManager;

    /**
     * Tracks card views with a pending Glide load. Card views register here when they start a
     * thumbnail load and unregister when it is done.
     */
    @Inject
    ApplicationDownloadManager _downloadManager;

    /** Supplies the image size percent used for the thumbnail URL. */
    @Inject
    DeviceUtils _deviceUtils;

    /** Creates CARD_PREFETCH operations upon image download-complete. */
    @Inject
    OperationFactory _operationFactory;

    /** The transition view necessary backing a transition screen as an action occurs. */
    private View _transitionView;

    /** The view showing the thumbnail image. */
    private ImageView _thumbnail;

    /** The background controlling that is used to customize the thumbnail background as necessary. */
    private View _thumbnailBackground;

    /** The image default foreground. */
    private Drawable _foregroundDrawable;

    /** The container used to house field-oriented metadata. */
    private LinearLayout _metadataGroup;

    /** The first piece of field-oriented metadata. */
    private TextView _field1;

    /** The second piece of field-oriented metadata. */
    private TextView _field2;

    /** The third piece of field-oriented metadata. */
    private TextView _field3;

    /**
     * Rather than trying to layout as soon as the template is available (initialized), we instead
     * wait until the template's distillation completes and then request a new layout.
     *
     * The layout request is posted to the UI thread so that onMeasure will have up-to-date values.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void aVoid) {
            // Posted rather than called directly, so the new layout pass runs after the dispatch
            // returns and onMeasure sees the finished template values.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    /**
     * This <code>OnClickListener</code> instance is responsible for collaborating with the
     * NavigationController to open a new view or article as a subpage, or for handling the web
     * link of a Banner.
     */
    View.OnClickListener _cardViewOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ContentElement contentElement = _card.getContentElement();

            if (contentElement instanceof Article || contentElement instanceof Collection) {
                openNewFragment();
            } else if (contentElement instanceof Banner) { // Process link-oriented banner.
                Banner banner = (Banner) contentElement;

                // The click is tracked before the link is handled.
                _bannerEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);

                // Process the URI, triggering side effects possible actions.
                Uri uri = Uri.parse(banner.getWebLinkUrl());
                String scheme = uri.getScheme();
                if ("navto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleNavToUri(uri, ImageCardView.this);
                } else if ("goto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                } else {
                    boolean shouldOpen = UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri);
                    // Only http and file URIs are opened; other schemes are passed with shouldOpen
                    // false.
                    UriUtils.handleUri(null, null, uri, shouldOpen);
                }
                setClickable(true);
            } else {
                // Re-enabled before throwing, so the card can be tapped again.
                setClickable(true); // Ensure it can be pressed again;
                throw new IllegalStateException("Illegal ContentElement card clicked: " +
                        contentElement);
            }
        }
    };

    /** Listens for the finishing or erroring of a glide operation which loads the thumbnail. */
    private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener
            = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target,
                                   boolean isFirstResource) {
            // Errors also report true, so a failed thumbnail still unregisters the view, marks the
            // download complete and requests the card prefetch.
            onThumbnailDone(true);
            // Returning false lets Glide continue its normal handling of the target.
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model,
                                       Target<GlideDrawable> target, boolean isFromMemoryCache,
                                       boolean isFirstResource) {
            // The card may have been cleared while the load was in flight. In that case nothing is
            // logged or reported, and the view is only unregistered.
            if (_card == null) {
                onThumbnailDone(true);
                return false;
            }
            if (MainApplication.isPerformance()) {
                ContentElement<?> contentElement = _card.getContentElement();
                try {
                    String clientUrl = _settingsService.createDeliveryUrl(
                        contentElement.getSelfHref(), contentElement.getDynamicThumbnailHref()
                                .getHrefForSize(
                                        _distilledTemplate.image.width,
                                        _distilledTemplate.image.height,
                                        _deviceUtils.getImageSizePercent()));
                    if (MainApplication.isPerformance()) {
                        PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST","Thumbnail Loaded for " +
                                DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL +
                                clientUrl);
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                }
            }
            onThumbnailDone(true);
            return false;
        }
    };
    /**
     * The listener that determines when things happen like performClick when the user taps on the card.
     */
    private OnGestureListener _gestureListener;

    public ImageCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setOnClickListener(_cardViewOnClickListener);

        // Update the selector to be the styleable item background.
        TypedArray a = context.obtainStyledAttributes(new int[] {
                android.R.attr.selectableItemBackground
        });
        _foregroundDrawable = a.getDrawable(0);
        a.recycle();
        // The callback lets the selectable background animate by invalidating this view.
        // verifyDrawable must accept it for those invalidations to take effect.
        _foregroundDrawable.setCallback(this);

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
                if (isClickable()) setPressed(true);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                if ( isClickable() ) {
                    // Clickability doubles as a guard against repeated taps. Every click path in
                    // the click listener and openNewFragment must call setClickable(true) again,
                    // or the card stays dead.
                    setClickable(false); // Disabling...
                    setPressed(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    return performClick();
                }
                // A tap on a non-clickable card is still consumed.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                if (isClickable()) {
                    setPressed(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent event) {
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    requestFocus();
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D distance) {
                // Turn off pressed state if we detect scroll.
                setPressed(false);
                // Returning null claims no scroll, so the parent keeps handling it.
                return null;
            }
        };
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The transition view always covers the whole card.
        _transitionView.layout(0, 0, right - left, bottom - top);

        // Until the template is distilled, the thumbnail and metadata views are not positioned at
        // all.
        if (_distilledTemplate.initialized) {
            // Set custom layout for child views if they're visible.
            if (_distilledTemplate.image.isVisible) {
                _thumbnailBackground.layout(_distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom);

                _thumbnail.layout(_distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom);
            }

            // Metadata group always required.
            _metadataGroup.layout(_distilledTemplate.metadataGroup.left,
                    _distilledTemplate.metadataGroup.top,
                    _distilledTemplate.metadataGroup.right,
                    _distilledTemplate.metadataGroup.bottom);
        }
    }

    /**
     * Assigns the distilled template, looks up the child views and applies the template.
     *
     * This method does nothing when there is no actual change from the previous.
     *
     * @param template The template to assign to this CardView.
     */
    @Override
    public void setDistilledTemplate(DistilledCardTemplate template) {
        // Skip if the template is already the same instance, as there's no more to do.
        if (template != _distilledTemplate) {
            _distilledTemplate = template;

            // Look up the child views.
            _thumbnail = (ImageView) findViewById(R.id.card_thumbnail);
            _thumbnailBackground = findViewById(R.id.card_thumbnail_background);
            _metadataGroup = (LinearLayout) findViewById(R.id.card_metadata_group);
            _field1 = (TextView) findViewById(R.id.card_textfield_1);
            _field2 = (TextView) findViewById(R.id.card_textfield_2);
            _field3 = (TextView) findViewById(R.id.card_textfield_3);
            _transitionView = findViewById(R.id.card_transition_screen);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A random name is generated per template assignment, so no two cards share a
                // transition name in a shared-element transition.
                _transitionView.setTransitionName(UUID.randomUUID().toString());
            }

            updateTemplateProperties();
        }
    }

    /**
     * Applies the distilled template's margins, colors, text styles and alignment to this view and
     * its children. Does nothing until the template is initialized.
     */
    private void updateTemplateProperties() {
        if (_distilledTemplate.initialized) {
            // Inherit layouting-specific margin changes.
            final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) getLayoutParams();
            p.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop,
                    _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(p);

            // Apply distilled template's colors
            setBackgroundColor(_distilledTemplate.backgroundColor);
            _thumbnail.setColorFilter(_distilledTemplate.image.overlayColor,
                    PorterDuff.Mode.SRC_OVER);
            _thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            // Update the first text view field.
            DistilledCardTemplate.DistilledTextField field1 =
                    _distilledTemplate.metadataGroup.field1;
            // A field is shown only when the template defines it and setCard gave it text. Because
            // setCard sets the text, the visibility is settled by the next measure pass.
            if (field1 != null && _field1.getText().length() != 0) {
                _field1.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(field1.marginLeft, field1.marginTop, field1.marginRight,
                        field1.marginBottom);
                _field1.setWidth(field1.width);
                _field1.setBackgroundColor(field1.backgroundColor);
                _field1.setTextColor(field1.fontColor);
                // The single-argument setTextSize takes scaled pixels (sp).
                _field1.setTextSize(field1.fontSize);
                // Adds fixed extra spacing while keeping the line-height multiplier at 1.
                _field1.setLineSpacing(field1.addedLineHeight, 1f);
                _field1.setTypeface(_fontUtils.getFontFace(field1.fontFace));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field1.setLetterSpacing(field1.letterSpacing);
                }
                // Anything other than CENTER or RIGHT falls back to left alignment.
                switch (field1.align) {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field1.setGravity(Gravity.LEFT);
                        break;
                }
                _field1.setPadding(field1.paddingLeft, field1.paddingTop, field1.paddingRight,
                        field1.paddingBottom);
                _field1.setLayoutParams(lp);
            } else {
                _field1.setVisibility(View.GONE);
            }

            // Update the second text view field.
            DistilledCardTemplate.DistilledTextField field2 =
                    _distilledTemplate.metadataGroup.field2;
            if (field2 != null && _field2.getText().length() != 0) {
                _field2.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(field2.marginLeft, field2.marginTop, field2.marginRight,
                        field2.marginBottom);
                _field2.setWidth(field2.width);
                _field2.setBackgroundColor(field2.backgroundColor);
                _field2.setTextColor(field2.fontColor);
                _field2.setTextSize(field2.fontSize);
                _field2.setLineSpacing(field2.addedLineHeight, 1f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field2.setLetterSpacing(field2.letterSpacing);
                }
                switch (field2.align) {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field2.setGravity(Gravity.LEFT);
                        break;
                }
                _field2.setPadding(field2.paddingLeft, field2.paddingTop, field2.paddingRight,
                        field2.paddingBottom);
                _field2.setLayoutParams(lp);
                _field2.setTypeface(_fontUtils.getFontFace(field2.fontFace));
            } else {
                _field2.setVisibility(View.GONE);
            }

            // Update the third text view field.
            DistilledCardTemplate.DistilledTextField field3 =
                    _distilledTemplate.metadataGroup.field3;
            if (field3 != null && _field3.getText().length() != 0) {
                _field3.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(field3.marginLeft, field3.marginTop, field3.marginRight,
                        field3.marginBottom);
                _field3.setWidth(field3.width);
                _field3.setBackgroundColor(field3.backgroundColor);
                _field3.setTextColor(field3.fontColor);
                _field3.setTextSize(field3.fontSize);
                _field3.setLineSpacing(field3.addedLineHeight, 1f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field3.setLetterSpacing(field3.letterSpacing);
                }
                switch (field3.align) {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field3.setGravity(Gravity.LEFT);
                        break;
                }
                _field3.setPadding(field3.paddingLeft, field3.paddingTop, field3.paddingRight,
                        field3.paddingBottom);
                _field3.setLayoutParams(lp);
                _field3.setTypeface(_fontUtils.getFontFace(field3.fontFace));
            } else {
                _field3.setVisibility(View.GONE);
            }

            // Update the metadata group view container.
            _metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft,
                    _distilledTemplate.metadataGroup.paddingTop,
                    _distilledTemplate.metadataGroup.paddingRight,
                    _distilledTemplate.metadataGroup.paddingBottom);
            // Vertical placement of the fields inside the group. Any value other than BOTTOM or
            // CENTER aligns to the top.
            switch (_distilledTemplate.metadataGroup.align) {
                case BOTTOM:
                    _metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                default:
                    _metadataGroup.setGravity(Gravity.TOP);
                    break;
            }
            _metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The transition view is measured with the specs given to this view.
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);

        if (_distilledTemplate.initialized) {
            // Field visibility, margins and layout params must be in place before this view and
            // its children are measured.
            updateTemplateProperties(); // Make sure we call this prior to super.onMeasure.

            // The card's size comes from the template, not the parent. A template 300 wide is
            // measured at 300 whatever spec the parent passed.
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY)
            );

            // Measure the children with the exact sizes from the distilled template.
            _thumbnailBackground.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY)
            );

            _thumbnail.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY)
            );

            _metadataGroup.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY)
            );

            // onMeasure can run many times per card. The compareAndSet in loadImage makes sure
            // only the first initialized measure after setCard starts a Glide load.
            loadImage();
        } else {
            // While the template is not distilled, each measure registers the refresher once. When
            // distillation completes, the refresher posts requestLayout and this method runs again
            // through the initialized branch.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Forwards the pressed and focused state so the foreground selector can show feedback.
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The foreground covers the whole card.
        _foregroundDrawable.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw, so the selector appears on top of the children.
        _foregroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Without this, invalidations coming from the foreground drawable would be ignored.
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        _foregroundDrawable.jumpToCurrentState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        _foregroundDrawable.setHotspot(x, y);
    }

    /**
     * Assigns a card payload to this card view. This populates the text fields and the content
     * description, and resets the thumbnail.
     */
    @Override
    public void setCard(Card card) {
        super.setCard(card);
        // A null card leaves the old text and thumbnail in place.
        if (card == null) return;

        // Clear the previous thumbnail and allow a new load.
        if (_thumbnail != null) _thumbnail.setImageResource(android.R.color.transparent);
        // Re-arms loadImage for the new card.
        _thumbnailImageLoaded.set(false);

        ContentElement contentElement = card.getContentElement();
        CardTemplateDescriptor.MetadataGroup metadataGroup = card.getTemplate().getMetadataGroup();
        // The accessibility text joins the fields with single spaces, e.g. "Title Subtitle Date".
        // When field1 is absent it starts with a space, e.g. " Subtitle".
        String contentDescription = "";

        // Formatting a description text in a manner suitable for accessibility.
        if (metadataGroup.field1 != null) {
            contentDescription = ReplacementTokenParser.parseTokenString(metadataGroup.field1.text, contentElement, _context);
            _field1.setText(contentDescription);
        } else {
            _field1.setText("");
        }

        if (metadataGroup.field2 != null) {
            String secondField = ReplacementTokenParser.parseTokenString(metadataGroup.field2.text, contentElement, _context);
            _field2.setText(secondField);
            contentDescription += " " + secondField;
        } else {
            _field2.setText("");
        }

        if (metadataGroup.field3 != null) {
            String thirdField = ReplacementTokenParser.parseTokenString(metadataGroup.field3.text, contentElement, _context);
            _field3.setText(thirdField);
            contentDescription += " " + thirdField;
        } else {
            _field3.setText("");
        }

        // Debug preference that appends the element version to field1, e.g. "Title (3)". It
        // expects the token to parse as an int.
        if(_preferencesService.getBoolean("ShowBrowseEntityVersion", false)) {
            int appVersion = Integer.parseInt(
                    ReplacementTokenParser.parseTokenString("{{version}}", contentElement, _context));
            _field1.setText(_field1.getText().toString() + " (" + appVersion + ")");
        }

        // Built before the version suffix, so the suffix is never announced.
        setContentDescriptionForAccessibility(contentDescription);
        // Recomputed per card, because a recycled view may have been disabled by the previous
        // card.
        setClickable(isContentClickable(contentElement));
    }

    /**
     * Determine if a given CardView should receive click events by the user. Only Banners without
     * a web link target are not clickable.
     */
    private boolean isContentClickable(ContentElement elementType) {
        if (elementType instanceof Banner) {
            Banner banner = (Banner) elementType;
            // Both the WEB_LINK action and a non-null URL are required. Otherwise the banner
            // cannot be tapped.
            return banner.getTapAction() == Banner.TapAction.WEB_LINK &&
                    banner.getWebLinkUrl() != null;
        } else {
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(event.getX(), event.getY());
        }
        // Taps are handled through the gesture listener. This method only moves the ripple hotspot
        // and never consumes the event.
        return false;
    }

    /**
     * Sets the content description, falling back to the "no title" string when it is empty.
     *
     * @param contentDescription the description to set
     */
    public void setContentDescriptionForAccessibility(String contentDescription) {
        if (!Strings.isNullOrEmpty(contentDescription)){
            setContentDescription(contentDescription);
        } else {
            // Also used when every field is absent or empty.
            setContentDescription(getResources().getString(R.string.noTitle));
        }
    }

    /**
     * Whether opening the element should skip the collection's browse page.
     *
     * @param element the element to open
     */
    private boolean shouldSkipLevel(ContentElement<?> element) {
        boolean skipCollectionBrowsePage = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);
        if(element instanceof Collection) {
            Collection collectionToOpen = (Collection) element;
            // The preference forces skipping for every collection. Articles and other elements
            // never skip.
            return skipCollectionBrowsePage || Collection.OpenTo.CONTENT_VIEW == collectionToOpen.getOpenTo();
        }
        return false;
    }

    /**
     * Opens a new fragment that is a subpage (either a Collection or an Article) based a card that
     * was selected. This occurs after user-action.
     */
    private void openNewFragment() {
        // If the activity was null, then we will set clickable to true.
        if (MainApplication.getCurrentActivity() == null) {
            DpsLog.w(DpsLogCategory.CARD_VIEW, "Current activity was null when trying to open a new activity.");
            // Re-enables the card, because the tap handler disabled it before the click.
            setClickable(true);
            return;
        }

        // Update the unversioned reference before navigating.
        if (!_card.getCollectionElement().isVersioned()) {
            // The unversioned reference is updated before navigation starts.
            _card.getCollectionElement().getUnversionedReference().update(false);
        }

        final ContentElement<?> content = _card.getContentElement();
        // Without a parent collection element, loadAt stays null. No scroll position or click is
        // recorded, and navigation is still called.
        LoadAt loadAt = null;
        if (_parentCollectionElement != null) {

            // Store the clicked card as the parent's scroll position.
            _parentCollectionElement.setScrollPosition(new CollectionScrollPosition(
                            content.getName()),
                    new NavigationController.ScrollDescriptor(this, false),
                    false);

            _parentCollectionElement.backgroundPersist();
            ContentElement parentElement = _parentCollectionElement.getContentElement();
            // From a search result the target is found by name under the search keyword. It is a
            // VIEW for collections and an ARTICLE for everything else.
            if (parentElement instanceof Collection && ((Collection) parentElement).isSearch()) {
                Collection parentCollection = (Collection) parentElement;
                LoadAt.Target target = new LoadAt.Target(
                        (content instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE),
                        content.getName());
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT,
                        parentCollection.getSearchKeyword(),
                        target);
            } else if (shouldSkipLevel(content)) {
                // Skipping a level loads by the card's own element id. The direct branch below
                // loads by the parent's id.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT,
                        _card.getCollectionElement().getId(),
                        _collectionContext);

                // Check the unversioned reference for updates in the background.
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Shell content is not checked for updates.
                        if (!content.isShell()) {
                            _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                        }
                    }
                });
            } else {
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT,
                        _parentCollectionElement.getId(),
                        _collectionContext);
            }
            if (content instanceof Collection) {
                _collectionEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
            } else {
                _articleEvents.trackClick(_card.getCollectionElement(), _parentCollectionElement);
            }
        }

        _collectionContext.getActivity().navigateTo(loadAt, ImageCardView.this);
        // Re-enables the card once navigation has been requested.
        setClickable(true);
    }

    /**
     * Shows the transition view with a fade-in. Use hideTransitionView to hide it again.
     */
    public void showTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Before Lollipop the transition view is never shown or hidden.
            _transitionView.setVisibility(VISIBLE);

            // Fade the transition view in.
            Animation transitionEntry = new AlphaAnimation(0.1f, 1.0f);
            transitionEntry.setDuration(200);
            _transitionView.startAnimation(transitionEntry);
        }
    }

    /**
     * This sets the transition item as hidden. This is called after transitions as necessary.
     */
    public void hideTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fade the transition view out, then hide it.
            Animation transitionEntry = new AlphaAnimation(1.0f, 0.0f);
            transitionEntry.setDuration(200);
            transitionEntry.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the view's size, so later layouts of the card are
                    // unaffected.
                    _transitionView.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            _transitionView.startAnimation(transitionEntry);
        }
    }

    /**
     * Gets the transition view.
     *
     * @return the transition view
     */
    public View getTransitionView() {
        return _transitionView;
    }

    /**
     * Loads the thumbnail image of the card with Glide, once per assigned card.
     */
    private void loadImage() {
        final ContentElement content = _card.getContentElement();
        // With no thumbnail href, the card counts as done at once, and the prefetch is still
        // requested.
        if (content.getDynamicThumbnailHref() == null || content.getDynamicThumbnailHref().getDefaultHref() == null) {
            onThumbnailDone(true);
        } else {
            // Only load the image if the boolean is changed parallel to its current value.
            if (_thumbnailImageLoaded.compareAndSet(false, true)) {
                // Build the delivery URLs off the UI thread.
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            final String clientUrl = _settingsService.createDeliveryUrl(
                                    content.getSelfHref(),
                                    content
                                            .getDynamicThumbnailHref()
                                            .getHrefForSize(
                                                    _distilledTemplate.image.width,
                                                    _distilledTemplate.image.height,
                                                    _deviceUtils.getImageSizePercent()));

                            DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION,
                                    "thumbnail size %s x %s url: %s",
                                    _distilledTemplate.image.width,
                                    _distilledTemplate.image.height,
                                    clientUrl);

                            // The default URL is null when it is the same as the sized URL.
                            final String unsizedUrl = _settingsService.createDeliveryUrl(content.getSelfHref(),
                                    content.getDynamicThumbnailHref().getDefaultHref());
                            // Example: when the sized URL and the default URL come out identical,
                            // defaultUrl is null and Glide gets no fallback.
                            final String defaultUrl = unsizedUrl.equals(clientUrl) ? null : unsizedUrl;

                            if (MainApplication.isPerformance()) {
                                PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " +
                                        DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL +
                                        clientUrl);
                            }

                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // _context must be an Activity. Glide rejects a destroyed
                                    // activity, so in that case the load is dropped and the view
                                    // is not registered.
                                    if (!((Activity) _context).isDestroyed()) {
                                        // Register with the download manager while the Glide load is pending.
                                        _downloadManager.registerPendingGlideView(ImageCardView.this);
                                        DrawableRequestBuilder<DpsGlideUrl> builder = Glide
                                                .with(_context)
                                                .load(new DpsGlideUrl(content,
                                                        _parentCollectionElement == null ? null
                                                                : (FilteredCollection)_parentCollectionElement.getContentElement(),
                                                        clientUrl,
                                                        defaultUrl));
                                        builder.listener(_glideListener);
                                        builder.centerCrop();
                                        builder.crossFade();
                                        // SOURCE caches only the original downloaded data, not the
                                        // resized result.
                                        builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                                        builder.into(_thumbnail);
                                    }
                                }
                            });

                        } catch (IOException e) {
                            // On failure the loaded flag stays set, so no retry happens until
                            // setCard resets it.
                            DpsLog.e(DpsLogCategory.CARD_VIEW, e, "Failed to load thumbnail url");
                        }
                    }
                });

            } else {
                // Each later measure reports done again. That marks the download complete and
                // requests the prefetch again.
                onThumbnailDone(true);
            }
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching cancels the card prefetch instead of requesting it.
        onThumbnailDone(false);
    }

    /**
     * Called when the thumbnail work is complete. Marks the download complete and requests or
     * cancels the card prefetch operation.
     */
    private void onThumbnailDone(boolean thumbnailLoadSuccessful) {
        // Inform the download manager that this view no longer has a pending Glide load.
        _downloadManager.unregisterPendingGlideView(this);

        if (_card == null) {
            return;
        }

        // Marked complete before the preference check, so it is set even when prefetch is
        // disabled.
        setDownloadComplete(true);

        // If the content prefetch is disabled via prefs, return before creating an instance of the
        // prefetch operation creator.
        if (_preferencesService.getBoolean("DisableCardPrefetch", false)) return;

        if (thumbnailLoadSuccessful) {
            _operationManager.requestOperation(
                    OperationTaskType.CARD_PREFETCH, _card, new PrefetchOperationCreator(_operationFactory, _card), false);
        } else {
            _operationManager.cancelOperation(OperationTaskType.CARD_PREFETCH, _card);
        }
    }
}
