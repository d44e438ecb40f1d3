/*
 * Drives a single-screen image filter editor in which a picked picture is shown as a normal image
 * with a filtered image layered on top. The filtered layer's opacity comes from a per-state
 * intensity of 0 to 100. The user steps through the VOLUME, COLOR and SOFT states with back and
 * next buttons; each step asks the presenter for that state's work on a computation thread. While
 * that work runs, a blended snapshot covers the image views, and on completion the snapshot is
 * hidden and the state's saved intensity is reapplied. The presenter is linked in onCreate,
 * resumed in onResume and destroyed in onDestroy.
 */
package ru.aldevo.views

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.transitionseverywhere.ChangeBounds
import com.transitionseverywhere.ChangeText
import com.transitionseverywhere.Fade
import com.transitionseverywhere.Slide
import com.transitionseverywhere.Transition
import com.transitionseverywhere.TransitionManager
import com.transitionseverywhere.TransitionSet

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar

import ru.aldevo.R
import ru.aldevo.models.bitmap.BitmapHelper
import ru.aldevo.presenters.MainPresenter
import ru.garnora.views.common.IconButton

import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MainActivity : AppCompatActivity() {

    /**
     * Request code passed to startActivityForResult in openImage and matched again in
     * onActivityResult to recognise the picked image.
     */
    private val PICK_IMAGE_REQUEST = 1
    /**
     * Created together with the activity; onCreate links it back through viewController before any
     * button or seek bar can reach it.
     */
    private val presenter = MainPresenter()

    /**
     * Assigned in onCreate; savePicture and sharePicture show it, so calling them before onCreate
     * would throw because the property is still uninitialised.
     */
    lateinit var progressDialog: ProgressDialog

    /**
     * Has no backing field: both accessors go straight to the recycler view, so they work only
     * after setContentView has run.
     */
    var filterItemsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
        set(value) {
            findViewById<RecyclerView>(R.id.filters_recycler_view).adapter = value
        }
        get() = findViewById<RecyclerView>(R.id.filters_recycler_view).adapter

    /**
     * Same pattern as filterItemsAdapter, but for the filter group list.
     */
    var filterGroupsAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
        set(value) {
            findViewById<RecyclerView>(R.id.filter_groups_recycler_view).adapter = value
        }
        get() = findViewById<RecyclerView>(R.id.filter_groups_recycler_view).adapter

    /**
     * blockId is the layout block shown while the state is current; textId is the title put into
     * state_text_view.
     */
    enum class State(val blockId: Int,
                     val textId: Int) {
        VOLUME(R.id.volume_block, R.string.volume),
        COLOR(R.id.color_block, R.string.color),
        SOFT(R.id.soft_block, R.string.soft)
    }

    /**
     * Array order sets navigation: index 0 hides the back button, the last index hides the next
     * button, and onActivityResult resets to index 0.
     */
    val states = arrayOf(State.VOLUME, State.COLOR, State.SOFT)

    /**
     * The setter applies the value to the filtered image's alpha at once, so dragging the volume
     * seek bar updates the preview live.
     */
    var volumeIntensity: Int = 0
        private set(value) {
            field = value
            setFilterIntensity(field)
        }

    /**
     * Starts at 100, which setFilterIntensity maps to alpha 1.0, a fully opaque filtered layer.
     */
    var colorIntensity: Int = 100
        private set(value) {
            field = value
            setFilterIntensity(field)
        }

    /**
     * Holds the user's color intensity while the color seek bar is hidden, so it can be restored
     * when the bar returns.
     */
    private var oldColorIntensity: Int = colorIntensity

    /**
     * Example: with colorIntensity at 40, setting false stores 40, forces 100 (alpha 1.0) and
     * hides the bar; setting true again restores 40. Assigning the current value does nothing.
     */
    var displayColorIntensity: Boolean = false
        set(value) {
            if (field != value) {
                field = value

                if (value) {
                    colorIntensity = oldColorIntensity
                } else {
                    oldColorIntensity = colorIntensity
                    colorIntensity = 100
                }

                // Begun before the visibility change, so the bar fades and the neighbouring views
                // move smoothly instead of jumping.
                TransitionManager.beginDelayedTransition(findViewById<RelativeLayout>(R.id.activity_main),
                        TransitionSet()
                                .addTransition(ChangeBounds())
                                .addTransition(Fade().addTarget(findViewById<DiscreteSeekBar>(R.id.color_seek_bar))))

                findViewById<DiscreteSeekBar>(R.id.color_seek_bar).visibility = if (value) View.VISIBLE else View.GONE
            }
        }

    var softIntensity: Int = 0
        private set(value) {
            field = value
            setFilterIntensity(field)
        }

    /**
     * Last value given to setFilterIntensity; startTransfer uses it to blend the snapshot with the
     * same weight the screen shows.
     */
    private var filterIntensity: Int = 0


    override fun onResume() {
        super.onResume()

        presenter.resume()
    }

    /**
     * Assigning also pushes the bitmap into its image view; null clears the view.
     */
    var filteredBitmap: Bitmap? = null
        set(value) {
            field = value

            findViewById<ImageView>(R.id.filtered_image_view).setImageBitmap(value)
        }

    var normalBitmap: Bitmap? = null
        set(value) {
            field = value

            findViewById<ImageView>(R.id.normal_image_view).setImageBitmap(value)
        }

    var sourceBitmap: Bitmap? = null
        set(value) {
            field = value

            findViewById<ImageView>(R.id.source_image_view).setImageBitmap(value)
        }

    /**
     * Callers assign this and then call setStateView, which shows the snapshot straight away. The
     * presenter's completion is delivered later on the main thread, where it reapplies that
     * state's intensity and hides the snapshot through endTransfer.
     */
    var currentState: State = State.VOLUME
        private set(value) {
            field = value

            when(value) {
                State.VOLUME -> {
                    presenter.volumeBitmap()
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object: Subscriber<Unit>() {
                                override fun onNext(v: Unit?) {

                                }

                                override fun onError(e: Throwable?) {
                                    // An error is rethrown on the main thread, where no handler
                                    // catches it.
                                    throw e!!
                                }

                                override fun onCompleted() {
                                    setFilterIntensity(volumeIntensity)

                                    endTransfer()
                                }
                            })
                }
                State.COLOR -> {
                    presenter.colorBitmap()
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object: Subscriber<Unit>() {
                                override fun onNext(v: Unit?) {

                                }

                                override fun onError(e: Throwable?) {
                                    throw e!!
                                }

                                override fun onCompleted() {
                                    setFilterIntensity(colorIntensity)

                                    endTransfer()
                                }
                            })
                }
                State.SOFT -> {
                    presenter.softBitmap()
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object: Subscriber<Unit>() {
                                override fun onNext(v: Unit?) {

                                }

                                override fun onError(e: Throwable?) {
                                    throw e!!
                                }

                                override fun onCompleted() {
                                    setFilterIntensity(softIntensity)

                                    endTransfer()
                                }
                            })
                }
            }
        }



    /**
     * The theme is set before super.onCreate, so it is in place before any view is inflated.
     */
    override protected fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Both filter lists scroll horizontally, left to right.
        findViewById<RecyclerView>(R.id.filters_recycler_view)
                .layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.filter_groups_recycler_view)
                .layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        presenter.viewController = this

        // Back and next only change state inside the bounds of states; see switchPrevState and
        // switchNextState.
        findViewById<RelativeLayout>(R.id.next_button).setOnClickListener { switchNextState() }
        findViewById<RelativeLayout>(R.id.back_button).setOnClickListener { switchPrevState() }

        findViewById<IconButton>(R.id.open_img_button).setOnClickListener { openImage() }
        findViewById<IconButton>(R.id.save_img_button).setOnClickListener { savePicture() }
        findViewById<IconButton>(R.id.share_img_button).setOnClickListener { sharePicture() }
        findViewById<IconButton>(R.id.open_info_button).setOnClickListener { presenter.aboutApplication() }

        findViewById<ImageView>(R.id.filtered_image_view).setOnTouchListener(object: View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // While pressed, both the normal and filtered views are fully transparent. On
                // release or cancel, the filtered view returns to the alpha it had at press time.
                // Other actions are not consumed.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // This stores the alpha that the current intensity gave the filtered layer, so
                    // the restore on release keeps the user's setting.
                    filteredImageViewAlphaBeforeTap = findViewById<ImageView>(R.id.filtered_image_view).alpha

                    findViewById<ImageView>(R.id.normal_image_view).alpha = 0f
                    findViewById<ImageView>(R.id.filtered_image_view).alpha = 0f
                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    findViewById<ImageView>(R.id.normal_image_view).alpha = 1f
                    findViewById<ImageView>(R.id.filtered_image_view).alpha = filteredImageViewAlphaBeforeTap
                } else {
                    return false
                }

                return true
            }
        })


        // onProgressChanged ignores fromUser, so progress changes made in code also reach the
        // intensity setters and the preview alpha.
        findViewById<DiscreteSeekBar>(R.id.volume_seek_bar)
                .setOnProgressChangeListener(
                        object: DiscreteSeekBar.OnProgressChangeListener {
                            override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {

                            }

                            override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {
                                volumeIntensity = value
                            }

                            override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {

                            }
                        }
                )

        // Changes go into colorIntensity, which displayColorIntensity saves and restores when the
        // bar is hidden and shown again.
        findViewById<DiscreteSeekBar>(R.id.color_seek_bar)
                .setOnProgressChangeListener(
                        object: DiscreteSeekBar.OnProgressChangeListener {
                            override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {

                            }

                            override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {
                                colorIntensity = value
                            }

                            override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {

                            }
                        }
                )

        findViewById<DiscreteSeekBar>(R.id.soft_seek_bar)
                .setOnProgressChangeListener(
                        object: DiscreteSeekBar.OnProgressChangeListener {
                            override fun onStartTrackingTouch(seekBar: DiscreteSeekBar?) {

                            }

                            override fun onProgressChanged(seekBar: DiscreteSeekBar?, value: Int, fromUser: Boolean) {
                                softIntensity = value
                            }

                            override fun onStopTrackingTouch(seekBar: DiscreteSeekBar?) {

                            }
                        }
                )

        // Shared by save and share; each shows it before starting and dismisses it in both onError
        // and onCompleted.
        progressDialog = ProgressDialog(this)
        progressDialog.setTitle(getString(R.string.please_wait))
        progressDialog.setMessage(getString(R.string.image_processing))
        // The dialog cannot be dismissed by the user; only the end of save and share, done or
        // failed, closes it.
        progressDialog.setCancelable(false)

        // Starts fully transparent to match the first state, VOLUME, whose intensity defaults to
        // 0.
        setFilterIntensity(0)
    }

    /**
     * Written on each press of the filtered image and read back on release or cancel.
     */
    var filteredImageViewAlphaBeforeTap: Float = 0.0f

    /**
     * In RxJava 1, where subscribeOn sits in the chain does not matter, so the save runs on the
     * computation scheduler while its callbacks run on the main thread.
     */
    private fun savePicture() {
        progressDialog.show()

        presenter.saveImage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(object: Subscriber<Unit>() {
                    override fun onNext(v: Unit?) {

                    }

                    override fun onError(e: Throwable?) {
                        progressDialog.dismiss()
                        // On failure the dialog is closed first, then a short toast reports that
                        // the image was not saved.
                        Toast.makeText(this@MainActivity, getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show()
                    }

                    override fun onCompleted() {
                        progressDialog.dismiss()
                    }
                })
    }

    /**
     * Same flow as savePicture; a failure shows the same image_not_saved message.
     */
    private fun sharePicture() {
        progressDialog.show()

        presenter.shareImage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(object: Subscriber<Unit>() {
                    override fun onNext(v: Unit?) {

                    }

                    override fun onError(e: Throwable?) {
                        progressDialog.dismiss()
                        Toast.makeText(this@MainActivity, getString(R.string.image_not_saved), Toast.LENGTH_SHORT).show()
                    }

                    override fun onCompleted() {
                        progressDialog.dismiss()
                    }
                })
    }


    /**
     * Example: from COLOR (index 1) it moves to VOLUME (index 0) and animates backward; at VOLUME,
     * index 0 fails the check and nothing happens.
     */
    private fun switchPrevState() {
        val currentPosition = states.indexOf(currentState)
        if (currentPosition > 0) {
            currentState = states[currentPosition - 1]

            setStateView(false)
        }
    }

    /**
     * Example: from COLOR (index 1), 2 < 3, so it moves to SOFT; at SOFT, 3 < 3 is false and the
     * press is ignored.
     */
    private fun switchNextState() {
        val currentPosition = states.indexOf(currentState)
        if (currentPosition + 1 < states.size) {
            currentState = states[currentPosition + 1]

            setStateView(true)
        }
    }

    /**
     * Opens the system chooser for any image MIME type; the chosen item comes back through
     * onActivityResult with PICK_IMAGE_REQUEST.
     */
    private fun openImage() {
        var intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT

        startActivityForResult(
                Intent.createChooser(intent, getString(R.string.select_image)),
                PICK_IMAGE_REQUEST
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes, a cancelled pick, a missing intent or an intent without a URI are
        // all ignored.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.data != null) {

            // Only subscribeOn is set here, so the callbacks below are not moved to the main
            // thread by this chain.
            presenter.loadImage(data.data)
                    .subscribeOn(Schedulers.computation())
                    .subscribe(object: Subscriber<Unit>() {
                        override fun onNext(v: Unit?) {

                        }

                        override fun onError(e: Throwable?) {
                            // The picture shown stays.
                            Toast.makeText(this@MainActivity, getString(R.string.image_not_opened), Toast.LENGTH_SHORT).show()
                        }

                        override fun onCompleted() {
                            // Return to the first state unless it is already selected
                            if (currentState != State.VOLUME) {
                                // Assigning the state also starts the VOLUME work in the
                                // currentState setter; setStateView then animates back to the
                                // first block.
                                currentState = states[0]

                                setStateView(false)
                            }
                        }
                    })
        }
    }

    /**
     * startTransfer runs first, so the snapshot captures the blend as it looked before this step.
     * next picks the slide sides: going forward, the new block slides in from the right while the
     * others slide out to the left, and going back it is the reverse.
     */
    private fun setStateView(next: Boolean) {
        startTransfer()

        // Create animation sets
        var fade: Transition = Fade().addTarget(findViewById<RelativeLayout>(R.id.back_button)).addTarget(findViewById<RelativeLayout>(R.id.next_button))
        var slideTo: Slide = Slide(if (next) Gravity.RIGHT else Gravity.LEFT)
        var slideFrom: Slide = Slide(if (next) Gravity.LEFT else Gravity.RIGHT)
        var changeText: Transition = ChangeText().setChangeBehavior(ChangeText.CHANGE_BEHAVIOR_IN).addTarget(findViewById<TextView>(R.id.state_text_view))

        // Add target to animation
        slideTo.addTarget(findViewById<View>(currentState.blockId))

        // Every block other than the current one slides toward the side opposite the new block.
        states.filter { it != currentState }.forEach { slideFrom.addTarget(findViewById<View>(it.blockId)) }

        // Run animation set
        TransitionManager.beginDelayedTransition(
                findViewById<RelativeLayout>(R.id.activity_main),
                TransitionSet()
                        .addTransition(ChangeBounds())
                        .addTransition(fade)
                        .addTransition(slideTo)
                        .addTransition(slideFrom)
                        .addTransition(changeText)
        )

        // Set view visible or gone
        val currentPosition = states.indexOf(currentState)

        // Example: at index 0 only next shows, at index 2 (states.size - 1) only back shows, and
        // at index 1 both show.
        findViewById<RelativeLayout>(R.id.back_button).visibility = if (currentPosition == 0) View.GONE else View.VISIBLE
        findViewById<RelativeLayout>(R.id.next_button).visibility = if (currentPosition == states.size - 1) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.state_text_view).text = resources.getText(currentState.textId)

        // Hide all block and show only current block
        states.forEach {
            // Exactly one block, the current state's, stays visible afterwards.
            state -> findViewById<View>(state.blockId).visibility = if (state == currentState) View.VISIBLE else View.GONE
        }
    }

    /**
     * Maps the 0 to 100 intensity onto alpha, for example 40 gives 0.4; it also records the value
     * in filterIntensity for startTransfer.
     */
    private fun setFilterIntensity(value: Int) {
        filterIntensity = value
        findViewById<ImageView>(R.id.filtered_image_view).alpha = (value) / 100f
    }

    /**
     * Both image views must hold a BitmapDrawable, because the casts take the bitmaps straight
     * from their drawables.
     */
    fun startTransfer() {
        var currentImage = BitmapHelper.overlayBitmap(
                (findViewById<ImageView>(R.id.normal_image_view).drawable as BitmapDrawable).bitmap,
                (findViewById<ImageView>(R.id.filtered_image_view).drawable as BitmapDrawable).bitmap,
                filterIntensity
        )

        // The transfer view shows the merged image until the pending state work completes and
        // endTransfer hides it.
        findViewById<ImageView>(R.id.transfer_image_view).setImageBitmap(currentImage)
        findViewById<ImageView>(R.id.transfer_image_view).visibility = View.VISIBLE
    }

    /**
     * INVISIBLE rather than GONE, so the transfer view keeps its place in the layout.
     */
    fun endTransfer() {
        findViewById<ImageView>(R.id.transfer_image_view).visibility = View.INVISIBLE
    }

    /**
     * Scrolls so the item at position is centred. Example: item size 60 and margin 8 give
     * fullItemSize 76; position 3 gives toItem 220; a width of 400 gives base 162, so the list
     * scrolls to x = 58.
     */
    fun scrollToFilter(position: Int) {
        val fullItemSize = resources.getDimensionPixelOffset(R.dimen.filter_item_size) +
                resources.getDimensionPixelOffset(R.dimen.filter_item_margin) * 2
        val margin = resources.getDimensionPixelOffset(R.dimen.filter_item_margin)

        val toItem = fullItemSize * position - margin
        val base = findViewById<HorizontalScrollView>(R.id.color_filters_scroll_view).width / 2 - fullItemSize / 2

        findViewById<HorizontalScrollView>(R.id.color_filters_scroll_view).smoothScrollTo(toItem - base, 0)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The presenter is released after super.onDestroy, at the end of the activity's life.
        presenter.destroy()
    }
}
