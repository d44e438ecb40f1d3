/*
 * Runs a photo-filter screen. Once a view is attached, it loads a picture from
 * App.demoService.selectRandomDemo() and scales it to the display. It then runs a chain of volume,
 * color and soft RenderScript stages on it and hands each result to the view as a pair of normal
 * and filtered bitmaps. Each stage reads the previous stage's bitmaps and the view's intensity
 * values, so volumeBitmap must finish before colorBitmap, and colorBitmap before softBitmap.
 * Saving and sharing rerun the stages on the full-size picture with a separate processor, stopping
 * at the view's current state, while two adapters list the filter groups and per-filter preview
 * thumbnails.
 */
package ru.aldevo.presenters

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import android.widget.RelativeLayout
import android.widget.Toast

import com.google.android.gms.analytics.HitBuilders
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter

import ru.aldevo.R
import ru.aldevo.app.App
import ru.aldevo.models.bitmap.BitmapHelper
import ru.aldevo.presenters.base.Presenter
import ru.aldevo.views.AboutActivity
import ru.aldevo.views.MainActivity
import ru.garnora.models.bitmap.renderscript.RenderScriptJpegBitmapProcessor
import ru.garnora.models.common.Size
import ru.garnora.models.filters.Filter
import ru.garnora.models.filters.FilterGroup
import ru.garnora.views.helpers.PermissionsChecker

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.observable
import rx.schedulers.Schedulers

/**
 * Every public method dereferences viewController with !!, so the view must be attached first; the
 * stage methods also need bitmapProcessor, which exists only after loadImage's background block
 * has run.
 */
public class MainPresenter : Presenter<MainActivity> {
    private var _view: MainActivity? = null;

    /**
     * Builds one Group per FilterGroup value, each holding the Filter values whose group equals
     * it; a filter whose group is null belongs to no Group and gets no preview.
     */
    private val groups: List<Group> = FilterGroup.values().map { type ->
        Group(type, Filter.values().filter { it.group == type })
    }
    val filtersAdapter = FastItemAdapter<FilterItemPresenter>()
    val groupsAdapter = FastItemAdapter<FilterGroupPresenter>()
    /**
     * Sized to sourceBitmap and null until the first picture is loaded; processFullBitmap uses its
     * own processor instead.
     */
    private var bitmapProcessor: RenderScriptJpegBitmapProcessor? = null

    private val permissionsChecker = PermissionsChecker();

    /**
     * The picture as returned by the provider, unscaled; only save and share read it.
     */
    private var fullSizeBitmap: Bitmap? = null
    /**
     * Copy of fullSizeBitmap limited to the display size in each dimension; it is the input of the
     * preview chain.
     */
    private var sourceBitmap: Bitmap? = null
    private var volumedBitmap: Bitmap? = null
    /**
     * Stage chain: sourceBitmap becomes volumedBitmap, blending those two gives
     * blendedVolumedBitmap, which becomes coloredBitmap, blending that pair gives
     * blendedColoredBitmap, which becomes softedBitmap.
     */
    private var blendedVolumedBitmap: Bitmap? = null
    private var coloredBitmap: Bitmap? = null
    private var blendedColoredBitmap: Bitmap? = null
    private var softedBitmap: Bitmap? = null
    /**
     * Starts as ORIGINAL and changes only through setColorFilter.
     */
    private var colorFilter: Filter = Filter.ORIGINAL

    /**
     * Only the color stage is rerun here; softedBitmap keeps its old value until softBitmap is
     * called again.
     */
    private fun setColorFilter(value: Filter) {
        colorFilter = value
        colorBitmap()
                .subscribeOn(Schedulers.computation())
                .subscribe(object : Subscriber<Unit>() {
                    override fun onNext(v: Unit?) {}

                    override fun onError(e: Throwable?) {
                        throw e!!
                    }

                    override fun onCompleted() {}
                })
    }

    /**
     * Reading returns the attached view; assigning null throws, and each non-null assignment loads
     * a demo picture, wires both adapters and starts building previews.
     */
    override var viewController: MainActivity?
        get() = _view
        set(value) {
            if (value == null) throw NullPointerException()
            _view = value

            // The loadImage chain ends in volumeBitmap, so once loading finishes the view shows
            // the scaled source next to its volume result.
            loadImage { App.demoService.selectRandomDemo() }
                    .subscribeOn(Schedulers.computation())
                    .subscribe(object : Subscriber<Unit>() {
                        override fun onNext(v: Unit?) {}

                        override fun onError(e: Throwable?) {
                            throw e!!
                        }

                        override fun onCompleted() {}
                    })

            filtersAdapter.withSelectable(true)
            // A click applies the item's filter, tells the view whether that filter supports an
            // intensity control and scrolls to it; returning true reports the click as handled.
            filtersAdapter.withOnClickListener { v, adapter, item, position ->
                setColorFilter(item.filter)
                value.displayColorIntensity = colorFilter.supportIntensity
                value.scrollToFilter(position)
                true
            }
            value.filterItemsAdapter = filtersAdapter
            value.filterGroupsAdapter = groupsAdapter

            // One group entry per Group, carrying its filter count for display.
            groupsAdapter.add(groups.map { group -> FilterGroupPresenter(group.groupType, group.filters.size) })

            // One preview task per filter; each adds its item to the adapter on the main thread
            groups.map { group ->
                group.filters.mapIndexed { index, filter ->
                    observable<FilterItemPresenter> { o ->
                        val sourceBitmap = getImage(filter.group!!)
                        val bitmap =
                                if (filter == Filter.ORIGINAL)
                                    sourceBitmap
                                else
                                    RenderScriptJpegBitmapProcessor(viewController!!, Size(sourceBitmap.width, sourceBitmap.height)).let { processor ->
                                        processor.filter = filter
                                        processor.sourceBitmap = sourceBitmap
                                        val result = processor.run()
                                        processor.destroy()
                                        result
                                    }
                        // Numbers appear only in groups of two or more: filters at indexes 0, 1, 2
                        // show 1, 2, 3, while a lone filter gets null.
                        val itemIndex = if (group.filters.size > 1) index + 1 else null

                        o.onNext(FilterItemPresenter(
                                number = itemIndex,
                                filter = filter,
                                preview = BitmapDrawable(bitmap)))

                        o.onCompleted()
                    }.observeOn(AndroidSchedulers.mainThread())
                            .map {
                                filtersAdapter.add(it)
                                it
                            }
                }
            }.flatMap { it }.let {
                // zip with an empty combiner emits once every preview source has emitted, so
                // onCompleted runs after all items were added, and only then is the first item
                // selected.
                Observable
                        .zip(it) {}
                        .subscribeOn(Schedulers.computation())
                        .subscribe(object : Subscriber<Unit>() {
                            override fun onNext(v: Unit?) {}

                            override fun onError(e: Throwable?) {
                                throw e!!
                            }

                            override fun onCompleted() {
                                filtersAdapter.select(0)
                            }
                        })
            }
        }

    public fun resume() {
        viewController!!.let {
            // Asks PermissionsChecker for write access to external storage, which save and share
            // need for their files. It gets the root layout and two string resources for its
            // feedback, and the empty lambda adds no action of its own.
            permissionsChecker.checkPermissions(
                    it,
                    it.findViewById<RelativeLayout>(R.id.activity_main),
                    R.string.storage_permission_denied_feedback,
                    R.string.permission_rationale_settings_button_text,
                    {},
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * The view and display size are captured on the calling thread. The provider runs inside the
     * observable, on whatever scheduler the caller subscribes on.
     */
    private fun loadImage(bitmapProvider: () -> Bitmap): Observable<Unit> {
        val parentView = viewController!!
        val maxSize = App.display.size
        return observable<Unit> { o ->
            fullSizeBitmap = bitmapProvider.invoke()
            sourceBitmap = fullSizeBitmap!!.let {
                // For a 4000×3000 picture on a 1080×1920 display, the sizes passed are
                // min(4000,1080)=1080 and min(3000,1920)=1920.
                BitmapHelper.generateScaledBitmap(
                        it,
                        Math.min(it.width, maxSize.width),
                        Math.min(it.height, maxSize.height))
            }

            // This one processor is sized to the preview and is reused by the volume, color and
            // soft stages. The previous picture's processor is freed.
            this.bitmapProcessor?.destroy()
            this.bitmapProcessor =
                    RenderScriptJpegBitmapProcessor(parentView, Size(sourceBitmap!!.width, sourceBitmap!!.height))

            o.onNext(Unit)
            o.onCompleted()
        }.observeOn(AndroidSchedulers.mainThread())
                .doOnNext { parentView.sourceBitmap = sourceBitmap }
                .flatMap { volumeBitmap() }
    }

    public fun loadImage(uri: Uri): Observable<Unit> {
        // Decodes the picture behind the content Uri through the activity's ContentResolver before
        // scaling.
        return loadImage { MediaStore.Images.Media.getBitmap(viewController!!.getContentResolver(), uri) }
    }

    /**
     * The caller subscribes and picks the thread for the heavy work. The toast is shown on the
     * main thread only after the file is written and the scan is requested.
     */
    public fun saveImage(): Observable<Unit> {
        val parentView = viewController!!
        return observable<Unit> { o ->
            App.analyticsService.send(HitBuilders.EventBuilder()
                    .setCategory("Main")
                    .setAction("SaveImage")
                    .build())

            val saveBitmap = processFullBitmap()
            val file = App.pathService.buildPicturePath()
            BitmapHelper.saveBitmap(saveBitmap, file)
            // Asks the media scanner to index the new JPEG so it shows up in media queries; the
            // null callback ignores the result.
            MediaScannerConnection.scanFile(parentView, arrayOf(file.absolutePath), arrayOf("image/jpeg"), null)
            // The full-size result is freed once it is on disk, unless it is the loaded picture
            // itself (intensity 0 returns its input), which later saves still read.
            if (saveBitmap !== fullSizeBitmap) saveBitmap.recycle()

            o.onNext(Unit)
            o.onCompleted()
        }.observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    Toast.makeText(parentView, parentView.getString(R.string.image_saved), Toast.LENGTH_SHORT).show()
                }
    }

    public fun shareImage(): Observable<Unit> {
        return App.environment.cleanTempPictureDirectory()
                .map {
                    App.analyticsService.send(HitBuilders.EventBuilder()
                            .setCategory("Main")
                            .setAction("ShareImage")
                            .build())

                    val parentView = viewController!!
                    val saveBitmap = processFullBitmap()
                    val file = App.pathService.buildTempPicturePath()
                    BitmapHelper.saveBitmap(saveBitmap, file)
                    if (saveBitmap !== fullSizeBitmap) saveBitmap.recycle()

                    val shareIntent = Intent()
                    shareIntent.setAction(Intent.ACTION_SEND)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    shareIntent.setType("image/jpeg")
                    parentView.startActivity(Intent.createChooser(shareIntent, parentView.getString(R.string.share_photo_title)))
                }
    }

    public fun aboutApplication() {
        val parentView = viewController!!
        // Opens AboutActivity from the attached view.
        parentView.startActivity(Intent(parentView, AboutActivity::class.java))
    }

    public fun volumeBitmap(): Observable<Unit> {
        val parentView = viewController!!
        val processor = bitmapProcessor!!
        return observable<Unit> { o ->
                    // The stages share the processor and their bitmaps, so they run one at a time.
                    synchronized(processor) {
                        processor.filter = Filter.VOLUME
                        processor.sourceBitmap = sourceBitmap
                        volumedBitmap = processor.run()
                    }

                    o.onNext(Unit)
                    o.onCompleted()
                }.observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    parentView.normalBitmap = sourceBitmap
                    parentView.filteredBitmap = volumedBitmap }
    }

    /**
     * Needs sourceBitmap and volumedBitmap, so volumeBitmap must have completed; volumeIntensity
     * is read on the worker thread when the block runs.
     */
    public fun colorBitmap(): Observable<Unit> {
        val parentView = viewController!!
        val processor = bitmapProcessor!!
        return observable<Unit> { o ->
                    synchronized(processor) {
                        processor.filter = colorFilter
                        // The color stage works on the volume result blended toward sourceBitmap by
                        // volumeIntensity. The blend is kept apart, so each run starts from the volume result.
                        blendedVolumedBitmap = BitmapHelper.overlayBitmap(sourceBitmap!!, volumedBitmap!!, parentView.volumeIntensity)
                        processor.sourceBitmap = blendedVolumedBitmap
                        coloredBitmap = processor.run()
                    }

                    o.onNext(Unit)
                    o.onCompleted()
                }.observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    // The normal side is the blended volume result, so the view compares the
                    // picture before and after the color filter.
                    parentView.filteredBitmap = coloredBitmap
                    parentView.normalBitmap = blendedVolumedBitmap }
    }

    /**
     * Needs blendedVolumedBitmap and coloredBitmap, so colorBitmap must have completed first.
     */
    public fun softBitmap(): Observable<Unit> {
        val parentView = viewController!!
        val processor = bitmapProcessor!!
        // The shown soft result is freed on the main thread, once the new one has replaced it.
        val oldSoftedBitmap = softedBitmap
        return observable<Unit> { o ->
                    synchronized(processor) {
                        processor.filter = Filter.SOFT
                        // As with color, the soft stage takes its input from the color result blended
                        // toward the blended volume result by colorIntensity, kept apart like that one.
                        blendedColoredBitmap = BitmapHelper.overlayBitmap(blendedVolumedBitmap!!, coloredBitmap!!, parentView.colorIntensity)
                        processor.sourceBitmap = blendedColoredBitmap
                        softedBitmap = processor.run()
                    }

                    o.onNext(Unit)
                    o.onCompleted()
                }.observeOn(AndroidSchedulers.mainThread())
                .doOnNext {
                    parentView.filteredBitmap = softedBitmap
                    parentView.normalBitmap = blendedColoredBitmap
                    oldSoftedBitmap?.recycle() }
    }

    /**
     * Renders the saved picture at full size. Volume always runs, color only when the state is not
     * VOLUME, and soft only when the state is neither VOLUME nor COLOR. With state COLOR, volume
     * 50 and color 100, the result is the volume pass blended at 50, then the full-strength color
     * pass on that.
     */
    private fun processFullBitmap(): Bitmap {
        val parentView = viewController!!

        val size = fullSizeBitmap!!.let { Size(it.width, it.height) }
        App.analyticsService.send(HitBuilders.EventBuilder()
                .setCategory("Main")
                .setAction("ProcessBitmap")
                .setLabel(
                        "Size: $size, " +
                        "State: ${parentView.currentState}, " +
                        "Volume: ${parentView.volumeIntensity}, Soft: ${parentView.softIntensity}, " +
                        "Filter: ${colorFilter.name} ${parentView.colorIntensity}")
                .build())

        // A new processor sized to the full picture, since the shared one is sized to the preview;
        // it is destroyed before returning.
        val processor = RenderScriptJpegBitmapProcessor(parentView, size)

        // Each stage's output is the next stage's input, matching the order of the preview chain.
        var saveBitmap = fullSizeBitmap!!
        saveBitmap = applyLut(saveBitmap, processor, Filter.VOLUME, parentView.volumeIntensity)
        if (parentView.currentState != MainActivity.State.VOLUME) {
            saveBitmap = applyLut(saveBitmap, processor, colorFilter, parentView.colorIntensity)
            if (parentView.currentState != MainActivity.State.COLOR) {
                saveBitmap = applyLut(saveBitmap, processor, Filter.SOFT, parentView.softIntensity)
            }
        }
        processor.destroy()

        return saveBitmap
    }

    /**
     * Runs one stage at a given strength. The filter and source are set before the zero check, so
     * the processor holds them even when nothing runs.
     */
    private fun applyLut(bitmap: Bitmap, processor: RenderScriptJpegBitmapProcessor, filter: Filter, intensity: Int): Bitmap {
        processor.filter = filter
        processor.sourceBitmap = bitmap

        // At 0 the input object itself is returned, which is why save and share compare the result
        // with fullSizeBitmap before recycling.
        if (intensity == 0)
            return bitmap

        val fullProcessedBitmap = processor.run()
        // At 100 the raw stage output is returned as is.
        if (intensity == 100)
            return fullProcessedBitmap

        // Between the two, for example at 40, the input and the stage output are blended by
        // overlayBitmap with 40 and the stage output is freed.
        val processedBitmap = BitmapHelper.overlayBitmap(bitmap, fullProcessedBitmap, intensity)
        fullProcessedBitmap.recycle()
        return processedBitmap
    }

    /**
     * Frees the preview processor, the scaled source and the volume result; the stage methods use
     * these, so none of them may run after this.
     */
    public fun destroy() {
        bitmapProcessor?.destroy()
        sourceBitmap?.recycle()
        volumedBitmap?.recycle()
    }

    public fun getImage(filterGroup: FilterGroup): Bitmap {
        // inScaled = false turns off density scaling, so the preview image decodes at its stored
        // pixel size; every call decodes a new bitmap, once per filter during preview building.
        return BitmapFactory.decodeResource(
                viewController!!.getResources(),
                filterGroup.previewSourceResourceId,
                BitmapFactory.Options().apply { inScaled = false })
    }

    /**
     * Pairs a filter group with its filters; it feeds both the group adapter's counts and the
     * per-filter previews.
     */
    class Group(val groupType: FilterGroup, val filters: List<Filter>) {
    }
}
