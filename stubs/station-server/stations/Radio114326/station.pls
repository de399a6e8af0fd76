[playlist]
NumberOfEntries=2
File1=../Radio114309/stream1.wav
File2=../Radio114309/stream2.wav
Version=2
