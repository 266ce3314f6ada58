/*
 * Runs a front-camera liveness check and then takes a selfie automatically. Each analysis frame
 * goes to an on-device face detector, and the result is checked in a fixed order: how many faces
 * there are, where the face sits in the frame, then the challenge engine, and finally whether the
 * head is held straight for a few frames. Results from the camera side reach Compose state only
 * through a main-thread handler. An atomic flag allows at most one capture to be in flight, and
 * the capture's error callback re-arms it. The overlay composable draws an oval guide, cards with
 * English and Urdu text, and a progress bar.
 */
package pk.brinozo.ui

import android.os.Handler
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import pk.brinozo.VerificationViewModel
import pk.brinozo.liveness.BasicLivenessEngine
import pk.brinozo.liveness.LivenessProgress

@Composable
fun LivenessCameraPane(onPassedAndCaptured:(String)->Unit,attemptNumber:Int = 1,maxAttempts:Int = VerificationViewModel.MAX_FACE_MATCH_ATTEMPTS,onCancel:(()->Unit)? = null){
 // The executor is keyed on the lifecycle owner, so a new owner gets a fresh single-thread
 // executor. The dispose block below shuts down the old one.
 val context=LocalContext.current;val lifecycleOwner=LocalLifecycleOwner.current;val mainHandler=remember{Handler(Looper.getMainLooper())};val executor=remember(lifecycleOwner){Executors.newSingleThreadExecutor()}
 // The engine survives recomposition, and its reset result is the starting progress. The analyzer
 // checks progress.passed to choose between feeding the challenge engine and running the
 // final-selfie phase.
 val engine=remember{BasicLivenessEngine()};var progress by remember{mutableStateOf(engine.reset())};var hint by remember{mutableStateOf("Position your face inside the oval")}
 // The captured flag is an AtomicBoolean, not Compose state, because the detector callbacks test
 // and set it outside composition. Once it is true, later detection results are ignored.
 var aligned by remember{mutableStateOf(false)};var analyzerFrames by remember{mutableIntStateOf(0)};var fatal by remember{mutableStateOf<String?>(null)};val captured=remember{AtomicBoolean(false)}
 // KEEP_ONLY_LATEST drops frames that arrive while a frame is still open, so the analyzer always
 // works on the newest image.
 val controller=remember{LifecycleCameraController(context.applicationContext).apply{cameraSelector=CameraSelector.DEFAULT_FRONT_CAMERA;setEnabledUseCases(CameraController.IMAGE_ANALYSIS or CameraController.IMAGE_CAPTURE);imageCaptureMode=ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY;imageAnalysisBackpressureStrategy=ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST}}
 val preview=remember(controller){PreviewView(context).apply{scaleType=PreviewView.ScaleType.FILL_CENTER;implementationMode=PreviewView.ImplementationMode.COMPATIBLE;this.controller=controller}}
 // Keyed on the controller and the lifecycle owner. If either changes, the detector and analyzer
 // are torn down and rebuilt, and the local counters start again from zero.
 DisposableEffect(controller,lifecycleOwner){
  // The finalStable variable counts consecutive straight, aligned frames after the challenges
  // pass. Any frame with no face, several faces, misalignment or a turned head resets it to zero.
  var finalStable=0;var localFrames=0
  val detector=FaceDetection.getClient(FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST).setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).enableTracking().build())
  // The frame count is kept locally on the executor thread. Only a snapshot is posted to the main
  // thread, where it feeds the "frames:" suffix in the bottom card.
  controller.setImageAnalysisAnalyzer(executor){proxy->localFrames++; mainHandler.post{analyzerFrames=localFrames} ; val image=proxy.image
   // Width and height are swapped for 90° and 270° so the guide check measures the upright frame.
   // For example, a 640×480 buffer at rotation 270 is treated as 480 wide by 640 high.
   if(image==null){proxy.close();return@setImageAnalysisAnalyzer};val rotation=proxy.imageInfo.rotationDegrees;val width=if(rotation==90||rotation==270)proxy.height else proxy.width;val height=if(rotation==90||rotation==270)proxy.width else proxy.height
   // The face count is checked before the null test because singleOrNull returns null for both an
   // empty list and a list with several faces. The proxy is closed in the complete listener, which
   // runs after success or failure, and that is what lets the next frame through.
   detector.process(InputImage.fromMediaImage(image,rotation)).addOnSuccessListener{faces->if(captured.get())return@addOnSuccessListener;val face=faces.singleOrNull();if(faces.size>1){finalStable=0;mainHandler.post{aligned=false;hint="More than one face detected — only the person being verified should be visible"}}else if(face==null){finalStable=0;mainHandler.post{aligned=false;hint="No face detected — move into the oval and improve lighting"}}else{val guide=evaluateFaceGuide(face,width,height);if(!guide.aligned){finalStable=0;mainHandler.post{aligned=false;hint=guide.message};return@addOnSuccessListener};mainHandler.post{aligned=true}
    // After the challenges pass, a frame counts as frontal when yaw and roll are both within 10°.
    // On the third frontal frame in a row, compareAndSet starts exactly one capture. takePicture
    // is posted to the main thread, and the JPEG goes to a file in the cache directory with a
    // unique name. On error, the flag and the counter are cleared so capture can happen again.
    if(!progress.passed){val updated=engine.update(face);mainHandler.post{progress=updated;hint=if(updated.passed)"Challenges complete — look straight and hold still" else updated.hint}}else{val frontal=abs(face.headEulerAngleY)<=10f&&abs(face.headEulerAngleZ)<=10f;if(!frontal){finalStable=0;mainHandler.post{hint="Look straight at the camera for the final selfie"}}else{finalStable++;mainHandler.post{hint=if(finalStable>=3)"Ready — capturing automatically" else "Perfect — hold still"};if(finalStable>=3&&captured.compareAndSet(false,true)){val output=File(context.cacheDir,"live-${UUID.randomUUID()}.jpg");mainHandler.post{controller.takePicture(ImageCapture.OutputFileOptions.Builder(output).build(),ContextCompat.getMainExecutor(context),object:ImageCapture.OnImageSavedCallback{override fun onImageSaved(result:ImageCapture.OutputFileResults){onPassedAndCaptured(output.absolutePath)};override fun onError(e:ImageCaptureException){captured.set(false);finalStable=0;fatal=e.message?:"Camera capture failed";hint="Capture failed — keep your face centered and try again"}})}}}}}
   }.addOnFailureListener{mainHandler.post{aligned=false;fatal=it.message?:"Face analysis failed";hint="Face analysis failed — try again"}}.addOnCompleteListener{proxy.close()}}
  // Binding happens after the analyzer is set. A binding failure appears as the fatal message
  // instead of being thrown.
  runCatching{controller.bindToLifecycle(lifecycleOwner);hint="Front camera connected — position your face inside the oval"}.onFailure{fatal=it.message?:"Unable to start front camera"}
  // Each cleanup step that may throw is wrapped on its own, so one failure does not stop the
  // unbind or the executor shutdown.
  onDispose{runCatching{detector.close()};runCatching{controller.clearImageAnalysisAnalyzer()};controller.unbind();executor.shutdown()}}
 // The bottom card's text is built from the hint plus the frame count. The preview view is passed
 // in as the camera slot, so it is drawn beneath the oval and the cards.
 LivenessOverlay(progress=progress,issue="$hint  •  frames: $analyzerFrames",aligned=aligned,fatalError=fatal,attemptNumber=attemptNumber,maxAttempts=maxAttempts,onCancel=onCancel){AndroidView(factory={preview},modifier=Modifier.fillMaxSize())}
}
// Checks the face box against the oval, as fractions of the upright frame size
private fun evaluateFaceGuide(face:Face,width:Int,height:Int):FaceGuide{if(width<=0||height<=0)return FaceGuide(false,"Camera frame unavailable");val box=face.boundingBox;val faceWidth=box.width().toFloat()/width;val faceHeight=box.height().toFloat()/height;val cx=box.exactCenterX()/width;val cy=box.exactCenterY()/height
 // The checks run in order and the first failure wins: size first, then horizontal centre, then
 // vertical centre. For example, in a 480×640 frame, a 150×180 box centred at (240, 320) gives
 // 0.31 wide, 0.28 high and a centre of (0.5, 0.5), so it passes every check and counts as
 // aligned.
 return when{faceWidth<.24f||faceHeight<.22f->FaceGuide(false,"Move closer — your face is too small in the oval");faceWidth>.62f||faceHeight>.68f->FaceGuide(false,"Move slightly back — your face is too close");cx<.34f->FaceGuide(false,"Move your face slightly left");cx>.66f->FaceGuide(false,"Move your face slightly right");cy<.30f->FaceGuide(false,"Lower your face into the oval");cy>.72f->FaceGuide(false,"Raise your face into the oval");else->FaceGuide(true,"Face aligned")}}

/**
 * Draws the pulsing oval over the camera content. The guide turns the primary colour when aligned
 * and the error colour otherwise, and the same choice colours the bottom card.
 */
@Composable
private fun LivenessOverlay(progress: LivenessProgress,issue:String,aligned:Boolean,fatalError:String?,attemptNumber:Int,maxAttempts:Int,onCancel:(()->Unit)?,camera:@Composable ()->Unit){val pulse=rememberInfiniteTransition(label="face-guide");val scale=pulse.animateFloat(.97f,1.03f,infiniteRepeatable(tween(750),RepeatMode.Reverse),label="face-pulse");val guideColor=if(aligned)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
 // The oval width is 56% of the canvas, scaled by the 0.97–1.03 pulse. Its height is 1.3 times the
 // width, capped at 52% of the canvas height. For example, at 1000×1200 with scale 1, the width is
 // 560 and the height would be 728, so it is capped at 624, with the top at 288. The progress
 // fraction divides by total clamped to at least 1, so a total of 0 shows 0.
 Box(Modifier.fillMaxSize()){camera();Canvas(Modifier.fillMaxSize()){val w=size.width;val h=size.height;val ovalWidth=w*.56f*scale.value;val ovalHeight=(ovalWidth*1.30f).coerceAtMost(h*.52f);val left=(w-ovalWidth)/2f;val top=h*.50f-(ovalHeight/2f);drawOval(color=guideColor,topLeft=Offset(left,top),size=Size(ovalWidth,ovalHeight),style=Stroke(width=3.dp.toPx()))};Card(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp),shape=RoundedCornerShape(20.dp),colors=CardDefaults.cardColors(containerColor=MaterialTheme.colorScheme.surface.copy(alpha=.96f)),border=BorderStroke(1.2.dp,MaterialTheme.colorScheme.secondary.copy(alpha=.62f)),){Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.Start){if(onCancel!=null){TextButton(onClick=onCancel){Text("Cancel")}};Text("Live face check • لائیو چہرے کی تصدیق",style=MaterialTheme.typography.titleLarge,color=MaterialTheme.colorScheme.primary);Text("Face-match attempt $attemptNumber of $maxAttempts",style=MaterialTheme.typography.labelLarge,color=MaterialTheme.colorScheme.primary);Text("${if(progress.passed)"Final selfie" else progress.hint}\n${livenessUrdu(progress)}",style=MaterialTheme.typography.bodyLarge);LinearProgressIndicator({progress.completed.toFloat()/progress.total.coerceAtLeast(1)},modifier=Modifier.fillMaxWidth());Text("${progress.completed}/${progress.total} challenges complete • مراحل مکمل");Text("Follow the random action shown. Left/right means YOUR left/right; the front-camera preview is mirrored. • دکھائی گئی بے ترتیب ہدایت پر عمل کریں۔ بائیں/دائیں سے مراد آپ کی اپنی سمت ہے۔",style=MaterialTheme.typography.labelMedium);if(fatalError!=null){Text(fatalError,color=MaterialTheme.colorScheme.error)}}};Card(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),shape=RoundedCornerShape(20.dp),colors=CardDefaults.cardColors(containerColor=if(aligned)MaterialTheme.colorScheme.primaryContainer.copy(alpha=.96f) else MaterialTheme.colorScheme.errorContainer.copy(alpha=.96f)),border=BorderStroke(1.dp,if(aligned)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error),){Text("${issue}\n${faceIssueUrdu(issue)}",modifier=Modifier.padding(14.dp),color=if(aligned)MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer,style=MaterialTheme.typography.bodyLarge)}}}
/**
 * Picks the Urdu line by the first case-insensitive substring match in the English issue text, and
 * the order of the checks decides which match wins. Any text with no match gets the generic
 * keep-your-face-in-the-oval line.
 */
private fun faceIssueUrdu(issue:String)=when{issue.contains("too far",true)->"کیمرے کے تھوڑا قریب آئیں";issue.contains("too close",true)->"کیمرے سے تھوڑا پیچھے ہوں";issue.contains("left",true)->"چہرہ تھوڑا بائیں کریں";issue.contains("right",true)->"چہرہ تھوڑا دائیں کریں";issue.contains("lower",true)->"چہرہ تھوڑا نیچے کریں";issue.contains("raise",true)->"چہرہ تھوڑا اوپر کریں";issue.contains("one face",true)||issue.contains("multiple",true)->"فریم میں صرف ایک چہرہ ہونا چاہیے";issue.contains("aligned",true)->"چہرہ درست جگہ پر ہے";else->"چہرہ بیضوی فریم کے اندر سیدھا رکھیں"}

/**
 * Matches on the challenge's enum name as a string. A null current challenge, or any name not
 * listed here, falls back to the keep-your-face-in-the-oval line.
 */
private fun livenessUrdu(progress: LivenessProgress)=if(progress.passed)"سیدھا دیکھیں اور آخری تصویر کے لیے ساکن رہیں" else when(progress.current?.name){"BLINK"->"ایک بار پلک جھپکائیں";"TURN_LEFT"->"سر بائیں طرف موڑیں";"TURN_RIGHT"->"سر دائیں طرف موڑیں";"SMILE"->"مسکرائیں";else->"اپنا چہرہ بیضوی فریم کے اندر رکھیں"}
